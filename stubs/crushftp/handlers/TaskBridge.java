// Stand-in for the host server's TaskBridge: it has no alert channels, so alerts go to the log.
package crushftp.handlers;

import com.crushftp.client.Common;

import java.util.Properties;

public class TaskBridge {

	public void runPluginMessageAlert(String message, Properties info) {
		Common.log("ALERT", 0, message);
	}
}
