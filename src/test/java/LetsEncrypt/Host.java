package LetsEncrypt;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

/** Drives the plugin as the host does: settings from the defaults plus the arguments, then run(info). */
public class Host {

    /**
     * The host prefs folder. Paths are built by concatenation, so it has to end with a separator.
     */
    static final String HOME = System.getProperty("crushftp.prefs");

    /**
     * Reads keys and values in pairs. An odd count throws ArrayIndexOutOfBoundsException, and a
     * later duplicate key overwrites the earlier one.
     */
    public static Properties props(String... kv) {
        Properties p = new Properties();
        for (int x = 0; x < kv.length; x += 2) {
            p.put(kv[x], kv[x + 1]);
        }
        return p;
    }

    /** Writes an executable job of the stand-in server under its jobs folder. */
    static void job(String name, String script) throws Exception {
        File job = new File(HOME + "jobs/" + name);
        job.getParentFile().mkdirs();
        // The job is a /bin/sh script.
        Files.writeString(job.toPath(), "#!/bin/sh\n" + script + "\n");
        job.setExecutable(true);
    }

    static Properties run(String... kv) throws Exception {
        Properties info = props(kv);
        Properties settings = Start.getDefaults();
        // The arguments override the defaults. run writes RESULT, ERROR and STATUS back into info.
        settings.putAll(info);
        Start start = new Start();
        start.setSettings(settings);
        start.run(info);
        return info;
    }
}
