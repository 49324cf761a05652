// Stand-in for the host's File_S: a plain java.io.File.
package com.crushftp.client;

import java.io.File;

public class File_S extends File {

	public File_S(String path) {
		super(path);
	}
}
