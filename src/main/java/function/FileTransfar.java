/*
 * Copies a file or a whole directory tree to another path and reports whether everything was
 * copied. Directories recurse entry by entry, and files are copied through a channel transfer.
 */
package function;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileTransfar{

	public static boolean copy(String srcPath, String destPath) throws IOException{
		boolean result = false;
		File srcFile = new File(srcPath);
		File destFile = new File(destPath);
		// Identical source and destination paths copy nothing and return false.
		if (!srcPath.equals(destPath)) {
			if (srcFile.isDirectory()) {
				destFile.mkdir();
				String  PictList[] = srcFile.list();
				// An empty directory counts as a failure, and one failed child makes the whole
				// result false.
				result = PictList.length > 0;
				for (String pic : PictList) {
					result &= copy(srcPath+File.separator +pic, destPath+File.separator +pic);
				}
				return result;
			}
			FileChannel srcChannel = new FileInputStream(srcPath).getChannel();
			FileChannel destChannel = new FileOutputStream(destPath).getChannel();

			try {
				srcChannel.transferTo(0, srcChannel.size(), destChannel);
	            result = true;
			} catch (Exception e) {
				e.printStackTrace();
				// The channels are still closed by the finally block before the exception reaches
				// the caller.
				throw e;
			}finally {
				srcChannel.close();
		        destChannel.close();
			}
		}
		return result;
	}
}
