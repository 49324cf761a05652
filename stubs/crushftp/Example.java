// The example host (a stand-in for the server's part): settings from Start.getDefaults() plus
// key=value arguments, handed to setSettings, then Start.run(info) with the same arguments.
package crushftp;

import com.crushftp.client.Common;

import java.util.Properties;

import LetsEncrypt.Start;

public class Example {

	public static void main(String[] args) throws Exception {
		Properties info = new Properties();
		for (int x = 0; x < args.length; x++) {
			int eq = args[x].indexOf('=');
			if (eq > 0)
				info.put(args[x].substring(0, eq), args[x].substring(eq + 1));
		}
		Properties settings = Start.getDefaults();
		settings.putAll(info);
		Start start = new Start();
		start.setSettings(settings);
		if (info.getProperty("action", "").equals("settings")) {
			System.out.println(Common.getXMLString(start.getSettings(), "settings"));
			return;
		}
		if (info.getProperty("action", "").equals("update_server_status")) {
			// as the server's status updater does: its settings and its own status, once a minute
			info.put("plugin_pref", start.getSettings());
			info.put("server_info", new Properties());
		}
		int repeat = Integer.parseInt(info.getProperty("repeat", "1"));
		for (int x = 0; x < repeat; x++) {
			if (x > 0)
				Thread.sleep(60000);
			info.remove("STATUS");
			info.remove("RESULT");
			info.remove("ERROR");
			start.run(info);
			System.out.println("STATUS: " + info.get("STATUS"));
			System.out.println("RESULT: " + info.get("RESULT"));
			System.out.println("ERROR: " + info.get("ERROR"));
			if (info.containsKey("plugin_pref"))
				System.out.println("auto_update_info: " + start.getSettings().get("auto_update_info"));
		}
	}
}
