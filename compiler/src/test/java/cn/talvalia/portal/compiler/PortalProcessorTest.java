/*
 * Compiles small in-memory sources with PortalProcessor through the system Java compiler and
 * checks which class names end up in the generated AnnotatedClasses source. Minimal Activity,
 * Fragment and BaseAnnotatedClasses declarations are compiled alongside, so no Android library is
 * needed. listed passes the target packages as a processor option, reads the generated file back
 * from the temporary folder and pulls out each Class.forName argument with a regex.
 */
package cn.talvalia.portal.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

public class PortalProcessorTest {
    @Rule
    public TemporaryFolder out = new TemporaryFolder();

    private static JavaFileObject source(String name, String code) {
        return new SimpleJavaFileObject(URI.create("string:///" + name.replace('.', '/') + ".java"), JavaFileObject.Kind.SOURCE) {
            @Override
            public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                // The content is already a string, so the encoding flag has nothing to act on.
                return code;
            }
        };
    }

    /**
     * Compiles the given sources beside Activity, Fragment and BaseAnnotatedClasses with the processor and
     * returns the class names that the generated AnnotatedClasses lists, sorted.
     */
    private List<String> listed(String targetPackage, JavaFileObject... pages) throws Exception {
        List<JavaFileObject> sources = new ArrayList<>(Arrays.asList(
                source("android.app.Activity", "package android.app; public class Activity {}"),
                source("android.app.Fragment", "package android.app; public class Fragment {}"),
                source("cn.talvalia.portal.BaseAnnotatedClasses", "package cn.talvalia.portal; class BaseAnnotatedClasses {"
                        + " java.util.ArrayList<Class> get() { return null; } }")));
        sources.addAll(Arrays.asList(pages));
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        // The option string reaches the processor as targetPackage, e.g. "a;b"; both -d and -s
        // point at the temporary folder, so class files and generated sources land where the file
        // is read back from.
        JavaCompiler.CompilationTask task = javac.getTask(null, null, null,
                Arrays.asList("-AtargetPackage=" + targetPackage, "-d", out.getRoot().getPath(), "-s", out.getRoot().getPath()),
                null, sources);
        // Setting the processor explicitly means only PortalProcessor runs, with no service lookup
        // on the classpath.
        task.setProcessors(Collections.singletonList(new PortalProcessor()));
        // call is true only if the whole compilation succeeded, including the generated source.
        assertTrue(task.call());

        // The generated file is read from cn/talvalia/portal whatever the target packages are; if
        // it were not written, reading it would throw.
        String generated = new String(Files.readAllBytes(new File(out.getRoot(), "cn/talvalia/portal/AnnotatedClasses.java").toPath()),
                StandardCharsets.UTF_8);
        List<String> listed = new ArrayList<>();
        // Captures the quoted argument, e.g. Class.forName("a.Page") yields a.Page.
        Matcher added = Pattern.compile("Class\\.forName\\(\"([^\"]+)\"\\)").matcher(generated);
        while (added.find()) {
            listed.add(added.group(1));
        }
        // Sorting makes the assertions independent of the order the processor emits classes in.
        Collections.sort(listed);
        return listed;
    }

    @Test
    public void listsTopLevelActivitiesAndFragmentsOfEveryTargetPackage() throws Exception {
        // Expects the nested Inner, the plain Helper and c.Other (package c is not a target) to be
        // left out, and the support-library Fragment subclass in b to be listed.
        assertEquals(Arrays.asList("a.Page", "a.Part", "b.OldPart"), listed("a;b",
                source("android.support.v4.app.Fragment", "package android.support.v4.app; public class Fragment {}"),
                source("a.Page", "package a; public class Page extends android.app.Activity {"
                        + " public static class Inner extends android.app.Activity {} }"),
                source("a.Part", "package a; public class Part extends android.app.Fragment {}"),
                source("a.Helper", "package a; public class Helper {}"),
                source("b.OldPart", "package b; public class OldPart extends android.support.v4.app.Fragment {}"),
                source("c.Other", "package c; public class Other extends android.app.Activity {}")));
    }

    @Test
    public void compilesWithoutTheSupportLibraryAndWithoutAnyPage() throws Exception {
        // No support Fragment is declared here, so the processor must cope without it; a target
        // package with no pages must still produce the file with an empty list.
        assertEquals(Collections.singletonList("a.Page"), listed("a",
                source("a.Page", "package a; public class Page extends android.app.Activity {}")));
        assertEquals(Collections.emptyList(), listed("a", source("a.Helper", "package a; public class Helper {}")));
    }
}
