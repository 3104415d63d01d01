// Rewrites the kotlin-android-extensions jar (built for the shaded kotlin-compiler-embeddable) so that the
// unshaded compiler that kotlin-maven-plugin runs can load it: org/jetbrains/kotlin/com/intellij/ -> com/intellij/.
import java.io.*;
import java.util.zip.*;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

public class Unshade {
    public static void main(String[] args) throws IOException {
        // Maps a slash-form class name under org/jetbrains/kotlin/com/intellij/ to the same name
        // with the org/jetbrains/kotlin/ prefix cut off, e.g.
        // org/jetbrains/kotlin/com/intellij/psi/PsiElement becomes com/intellij/psi/PsiElement;
        // any other name passes unchanged.
        Remapper r = new Remapper() {
            @Override public String map(String n) {
                return n.startsWith("org/jetbrains/kotlin/com/intellij/") ? n.substring("org/jetbrains/kotlin/".length()) : n;
            }
        };
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] b = in.readAllBytes();
                // Only class files are rewritten, with every type, descriptor and signature
                // reference sent through the remapper; other entries are copied byte for byte.
                if (e.getName().endsWith(".class")) {
                    // Flags 0 keep the input's frames and stack sizes instead of recomputing them,
                    // which is enough because only names change.
                    ClassWriter w = new ClassWriter(0);
                    new ClassReader(b).accept(new ClassRemapper(w, r), 0);
                    b = w.toByteArray();
                }
                // The new entry keeps only the name and order, not the input entry's time, comment
                // or extra data.
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(b);
                out.closeEntry();
            }
        }
    }
}
