import java.io.File;

import org.apache.maven.plugin.logging.SystemStreamLog;
import org.talend.ci.util.HttpUtils;

/**
 * Saves a URL to a file through HttpUtils, as a plugin would:
 * java -cp "target/classes:<classpath>" example/Fetch.java URL FILE [BASE64_CREDENTIALS]
 */
public final class Fetch {

    public static void main(final String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: Fetch URL FILE [BASE64_CREDENTIALS]");
            System.exit(2);
        }
        final File target = new File(args[1]);
        // Without a third argument no Authorization header is sent.
        HttpUtils.download(args[0], target, args.length > 2 ? args[2] : null, new SystemStreamLog());
        System.out.println("Saved " + args[0] + " to " + target.getAbsolutePath());
    }
}
