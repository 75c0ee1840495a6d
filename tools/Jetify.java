/*
 * Reads the AAR named by the first argument and writes its AndroidX form to the second, using
 * Jetifier's default mapping config and the epoch timestamp policy.
 */
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.*;
import java.io.File;
import java.util.Set;

/** java -cp <jetifier-processor 1.0.0-beta10 + its deps> Jetify.java IN.aar OUT.aar : rewrites a support-library AAR to AndroidX. */
public class Jetify {
    public static void main(String[] a) {
        // The output's parent folder is created first so the processor can write the second path.
        new File(a[1]).getParentFile().mkdirs();
        Processor.Companion.createProcessor4(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, /*useFallbackIfTypeIsMissing*/ false, false, false, null, TimestampsPolicy.Companion.getEPOCH())
            .transform2(Set.of(new FileMapping(new File(a[0]), new File(a[1]))), true, false);
    }
}
