/*
 * Generates the source of cn.talvalia.portal.AnnotatedClasses, a subclass of BaseAnnotatedClasses,
 * as soon as the compiler starts the processor. init stores the compiler's type and element
 * utilities, then createAnnotatedClasses scans the option-named packages, uses JavaPoet to build a
 * get() that loads each matching class by name into a list field, and writes the file through the
 * Filer. process does no work of its own and only claims PortalPath each round.
 */
package cn.talvalia.portal.compiler;

import cn.talvalia.portal.annotation.PortalPath;

import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.FieldSpec;
import com.squareup.javapoet.JavaFile;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.ParameterizedTypeName;
import com.squareup.javapoet.TypeName;
import com.squareup.javapoet.TypeSpec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.Elements;
import javax.lang.model.util.Types;

public class PortalProcessor extends AbstractProcessor {

    /**
     * Set in init before generation runs; used for the subtype checks and for package and type
     * lookups.
     */
    private Types types;
    private Elements elements;


    @Override
    public synchronized void init(ProcessingEnvironment processingEnv) {
        super.init(processingEnv);
        types = processingEnv.getTypeUtils();
        elements = processingEnv.getElementUtils();
        // Generation runs here, once, so it happens whether or not any PortalPath annotation
        // appears. It must follow the two assignments above because it reads those fields.
        createAnnotatedClasses(processingEnv);
    }

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        // Returning true claims the supported annotations, so other processors are not offered
        // them.
        return true;
    }

    /**
     * Generates cn.talvalia.portal.AnnotatedClasses, whose get() lists every Activity and Fragment
     * found in the packages given by the "targetPackage" option (separated by ';').
     */
    private void createAnnotatedClasses(ProcessingEnvironment processingEnv) {
        // Activity and Fragment must be resolvable on the compile classpath. The support Fragment may
        // be missing; its subclasses are then not looked for.
        TypeMirror activity = elements.getTypeElement("android.app.Activity").asType();
        TypeMirror fragment = elements.getTypeElement("android.app.Fragment").asType();
        TypeElement fragmentV4Element = elements.getTypeElement("android.support.v4.app.Fragment");
        TypeMirror fragmentV4 = fragmentV4Element == null ? null : fragmentV4Element.asType();

        Map<String, String> options = processingEnv.getOptions();
        String packageStr = options.get("targetPackage");
        // The option must be set, or split is called on null. For example, "a.b;c.d" gives two
        // packages, and "a.b;" gives one because split drops trailing empty strings.
        String[] targets = packageStr.split(";");

        ClassName clazz = ClassName.get("java.lang", "Class");
        ClassName arrayList = ClassName.get("java.util", "ArrayList");
        TypeName listOfClass = ParameterizedTypeName.get(arrayList, clazz);
        // The body is built as raw text. The try opened here is closed by the catch added after
        // the loop, so the braces must stay balanced.
        MethodSpec.Builder builder = MethodSpec.methodBuilder("get").returns(listOfClass).addCode("try {\n");

        for (String target : targets) {
            // getPackageElement returns null for a package the compiler does not know. A package's
            // enclosed elements are its top-level types, so nested classes are never checked.
            List<? extends Element> packageEnclosedElements = elements.getPackageElement(target).getEnclosedElements();
            for (Element element : packageEnclosedElements) {
                TypeMirror typeMirror = element.asType();
                if (types.isSubtype(typeMirror, activity) || types.isSubtype(typeMirror, fragment) || (fragmentV4 != null && types.isSubtype(typeMirror, fragmentV4))) {
                    String className = element.toString();
                    // $S writes the qualified name as an escaped string literal.
                    builder.addCode("list.add(Class.forName($S));\n", className);
                }
            }
        }

        // When one Class.forName throws, the classes after it are skipped and get() returns those
        // added so far.
        builder.addCode("} catch (Exception e) {\n");
        builder.addCode("e.printStackTrace();\n");
        builder.addCode("}\n");
        builder.addCode("return list;\n");

        MethodSpec get = builder.build();

        // The field is initialized once per instance, so each get() call adds to the same list.
        FieldSpec fieldSpec = FieldSpec.builder(ArrayList.class, "list")
                .addModifiers(Modifier.PRIVATE)
                .initializer("new ArrayList<>()")
                .build();

        TypeSpec annotatedClass = TypeSpec.classBuilder("AnnotatedClasses")
                .superclass(ClassName.get("cn.talvalia.portal", "BaseAnnotatedClasses"))
                .addMethod(get)
                .addField(fieldSpec)
                .build();

        JavaFile javaFile = JavaFile.builder("cn.talvalia.portal", annotatedClass).build();
        try {
            javaFile.writeTo(processingEnv.getFiler());
        } catch (IOException e) {
            // The error is only printed. Compilation goes on without the generated file.
            e.printStackTrace();
        }

    }


    @Override
    public Set<String> getSupportedAnnotationTypes() {
        Set<String> types = new LinkedHashSet<>();
        types.add(PortalPath.class.getCanonicalName());
        return types;
    }

    @Override
    public SourceVersion getSupportedSourceVersion() {
        return SourceVersion.latestSupported();
    }

}
