package cn.talvalia.portal;

import java.util.ArrayList;

/**
 * Portal loads cn.talvalia.portal.AnnotatedClasses reflectively; get() supplies every routable class.
 */
class BaseAnnotatedClasses {
    ArrayList<Class> get() {
        return new ArrayList<>();
    }
}
