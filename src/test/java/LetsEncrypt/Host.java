package LetsEncrypt;

import java.util.Properties;

/** Drives the plugin as the host does: settings from the defaults plus the arguments, then run(info). */
class Host {

    static final String HOME = System.getProperty("crushftp.prefs");

    static Properties props(String... kv) {
        Properties p = new Properties();
        for (int x = 0; x < kv.length; x += 2) {
            p.put(kv[x], kv[x + 1]);
        }
        return p;
    }

    static Properties run(String... kv) throws Exception {
        Properties info = props(kv);
        Properties settings = Start.getDefaults();
        settings.putAll(info);
        Start start = new Start();
        start.setSettings(settings);
        start.run(info);
        return info;
    }
}
