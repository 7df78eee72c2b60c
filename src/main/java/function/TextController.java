/*
 * Reads and writes the settings file that fills MainFrame's source, default and ankpixiv paths and
 * its tag-to-folder split map. Static helpers derive metadata file paths and pull tags out of a
 * metadata file. SaveFile writes the layout LoadFile expects: a count line, four labelled path
 * lines, then one tag,path line per split entry.
 */
package function;

import frame.MainFrame;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

public class TextController {

	private HashMapList hml = new HashMapList();
	private String[] str_ar = new String[2];
	private String str;
	private boolean flg;

	public boolean LoadFile(File f){
		flg = false;
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f),"UTF-8"));

			// The first line, the count SaveFile writes, is read and not used.
			str = br.readLine();

			//repをセット
			str_ar = br.readLine().split(",");
			MainFrame.fromFile = new File(str_ar[1]);

			// The third line, the split file path, is skipped, and only the second comma field of
			// each path line is used.
			str = br.readLine();
			str_ar = br.readLine().split(",");
			MainFrame.defaultFile = new File(str_ar[1]);

			str_ar = br.readLine().split(",");
			MainFrame.ankpixivFile = new File(str_ar[1]);

			//splitをセット
			if(!MainFrame.splitmap.isEmpty()){
				// Old tags are removed first so the map holds only this file's entries.
				MainFrame.splitmap.clear();
			}

			while((str = br.readLine()) != null){

				// splitmapの登録
				str_ar = str.split(",");
				MainFrame.splitmap.put(str_ar[0], str_ar[1]);	//Hasmapにput
			}
			br.close();
			flg = true;
		}catch(Exception e){
			flg = false;
			// A missing line or a line without a comma lands here, and any MainFrame fields
			// already set stay set.
			JOptionPane.showMessageDialog(null, "ファイルを読み込めませんでした\n"+e, "エラー発生",JOptionPane.ERROR_MESSAGE);
		}
		return flg;
	}

	public boolean SaveFile(int len, String fromDir, String split, String defaultDir, String sqlite){
		String BR = System.getProperty("line.separator");
		String[][] tag_path;
		flg = false;

		try {
			// The split argument is both the file written and the path recorded in its 振り分け line.
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(  new FileOutputStream(new File(split)),"UTF-8"));
			bw.write(len + BR);
			bw.write("移動元,"+ fromDir + BR);							// 移動元
			bw.write("振り分け,"+ split + BR);							// 振り分け
			bw.write("移動先," + defaultDir + BR);						// 未分類
			bw.write("ankpixiv," + sqlite + BR);						// ankpixiv
			if(!MainFrame.splitmap.isEmpty()){							// splitmapが無ければ何もしない
				tag_path = hml.list(MainFrame.splitmap);
				for (int i = 0; i < tag_path.length; i++) {
					bw.write(tag_path[i][0] +","+ tag_path[i][1] + BR);
				}
			}

			bw.close();
			flg = true;

		}catch(Exception e){
			flg = false;
			JOptionPane.showMessageDialog(null, "ファイルに書き込めませんでした\n"+e, "エラー発生",JOptionPane.ERROR_MESSAGE);
		}
		return flg;
	}

	public static String[] ForMetaFile(String srcPath, String destPath) {
		String[] filePath = new String[2];
		File srcFile = new File(srcPath);
		File destFile = new File(destPath);

		String metaText = PictForTxt(srcFile.getName());
		File metaFile = new File(srcFile.getParent()+File.separator + metaText);
		// For example, a.jpg moving from /in to /out/tag/a.jpg gives {/in/a.txt, /out/tag/a.txt},
		// without checking that either file exists.
		destPath = destFile.getParent()+File.separator+metaText;//移動先を格納

		filePath[0] = metaFile.getAbsolutePath();
		filePath[1] = destPath;

		return filePath;
	}

	public static String PictForTxt(String pictPath){
		String[] fileName = pictPath.split("\\.");
		String fileName_str = "";
		// Only the last dot-separated part is dropped: x.y.png gives x.y.txt, and a name with no
		// dot gives just txt.
		for(int i=0;i<fileName.length-1;i++){
			fileName_str += fileName[i] + ".";
		}
		return fileName_str+ "txt";
	}

	public static String getMetaFile(String dirPath){
		return dirPath + File.separator + "meta.txt";
	}


	public static String[] loadTags(String filepath){
		ArrayList<String> tags_ar = new ArrayList<String>();
		Pattern p = Pattern.compile("illust.tags.[0-9]");
		File f = new File(filepath);
		if(f.canRead()){
			try{
			    BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f),"UTF-8"));
				String str;
				while (br.ready()) {
				    str = br.readLine();
				    Matcher m = p.matcher(str);
				    // The dot in the pattern matches any character and the whole line must match,
				    // and the trimmed line after a match is the tag.
				    if(m.matches()){
				    	str = br.readLine();
						tags_ar.add(str.trim());
				    }
				}
				br.close();
			}catch(IOException e){
				JOptionPane.showMessageDialog(null, "メタテキスト読み込み失敗\n"+e, "エラー発生", JOptionPane.ERROR_MESSAGE);
			}
		}
		// An unreadable file gives an empty array, and after a read error the tags found so far
		// are still returned.
		return tags_ar.toArray(new String[0]);
	}

}
