/*
 * Runs as a background thread that sorts files and folders into tag folders. Tags come from an
 * ankpixiv name-to-tags map or from a metadata text file. Each tag found in the split map gets its
 * own copy, and entries that match no tag go to the default folder. Sources are deleted only when
 * none of their copies failed, and the counters are shown in MainFrame at the end, where the
 * buttons are re-enabled.
 */
package function;

import frame.MainFrame;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;

public class PictMove extends Thread {
	HashMap<String, String> splitmap;
	HashMap<String, String> ankpixivmap;
	File[] allFileAndDir;
	String defaultDir;
	int success = 0;
	int misstake = 0;
	int error = 0;

	public PictMove(HashMap<String, String> v_splitmap, HashMap<String, String> v_ankpixivmap, File[] v_allFileAndDir, File v_defaultDir) {
		splitmap = v_splitmap;
		ankpixivmap = v_ankpixivmap;
		// The array is cloned, so later changes to the caller's array do not alter the list this
		// run walks.
		allFileAndDir = v_allFileAndDir.clone();
		defaultDir = v_defaultDir.getAbsolutePath();
	}

	public int getMissTake(){
		return misstake;
	}

	public int getError(){
		return error;
	}

	public int getSuccess(){
		return success;
	}

	public void run() {
		String[] tag;
		boolean mapFlg = false;
		boolean metaFlg = false;
		boolean flg = false;
		boolean flgError = false;

		String metaFileTxt;
		File metaFile;
		String[] metaFileMovePath;

		HashSet<String> pictMetaTxt = new HashSet<String>();	// 画像のメタデータファイル名(画像と一緒に移動する)
		// Each non-.txt file records its paired text name, for example pic.png gives pic.txt, so
		// those text files are skipped below and only travel with their image.
		for (File f : allFileAndDir) {
			if (f.isFile() && !f.getName().endsWith(".txt")) {
				pictMetaTxt.add(TextController.PictForTxt(f.getName()));
			}
		}

		for (File f : allFileAndDir) {
			MainFrame.setProgress();
			if (pictMetaTxt.contains(f.getName())) {	// 画像のメタデータファイルは単独で処理しない
				continue;
			}
			mapFlg = ankpixivmap != null && ankpixivmap.containsKey(f.getName());	// メタデータをankpixivで取得

			if (f.isDirectory()) {//dirなら
				metaFileTxt = TextController.getMetaFile(f.getAbsolutePath());	// メタデータのフルパスを取得
			} else {//fileなら
				metaFileTxt = TextController.PictForTxt(f.getAbsolutePath());
			}

			metaFile = new File(metaFileTxt);
			if (metaFile.exists()) {		// メタデータファイルが存在するか
				metaFlg = true;
			}

			// An entry with neither ankpixiv tags nor a metadata file is left untouched and is not
			// counted.
			if (!mapFlg && !metaFlg) {//メタファイルがない場合処理しない
				continue;
			}

			if (mapFlg) { 					// ankpixivが存在すればankpixivのtagを使用する
				tag = ankpixivmap.get(f.getName()).split(" ");
			} else { 						// ankpixivが存在しなければメタデータを読み込みtagを使用する
				tag = TextController.loadTags(metaFileTxt);
			}

			// Each matching tag makes its own copy and its own success count, so an image with two
			// mapped tags lands in two folders.
			for (String t : tag) {
				if (splitmap.containsKey(t)) {
					try {
						String srcPath = f.getAbsolutePath();
						String destPath = splitmap.get(t) + File.separator + f.getName();

						if(FileTransfar.copy(srcPath, destPath)){
							if (f.isFile()) {//取り込みファイルがファイルならメタデータファイルの移動をする。
								metaFileMovePath = TextController.ForMetaFile(srcPath, destPath);		// メタデータファイルのフルパス、移動先をコピーする
								metaFile = new File(metaFileMovePath[0]);
								if (metaFile.exists()) {
									FileTransfar.copy(metaFileMovePath[0], metaFileMovePath[1]);	// ファイルの移動
								}
							}
							success++;
						}else{
							// copy returns false for identical paths, an empty directory or a
							// failed child entry, and the source is then kept.
							misstake++;
							flgError = true;	// コピーできなければ元を残す
						}

					} catch (Exception e) {
						flgError = true;	// コピーが例外になった
						error++;
					}
	 				flg = true;
				}
			}
			if (!flg) {		// タグが一致しなければ未分類フォルダへ
				try{
					String srcPath = f.getAbsolutePath();
					String destPath = defaultDir + File.separator + f.getName();

					if(FileTransfar.copy(srcPath, destPath)){
						if (f.isFile()) {//取り込みファイルがファイルならメタデータファイルの移動をする。
							metaFileMovePath = TextController.ForMetaFile(srcPath, destPath);		// メタデータファイルのフルパス、移動先をコピーする
							metaFile = new File(metaFileMovePath[0]);
							if (metaFile.exists()) {
								FileTransfar.copy(metaFileMovePath[0], metaFileMovePath[1]);	// ファイルの移動
							}
						}
						success++;
					}else{
						misstake++;
						flgError = true;
					}

				}catch(Exception e){
					flgError = true;
					error++;
				}
			}
			if (!flgError) {	// コピーに失敗した時はそのまま、コピーが成功していれば、コピー前のファイルは消す
				File deleteFile = new File(f.getAbsolutePath());

				// Only the directory's direct entries are deleted before the directory itself.
				if (deleteFile.isDirectory()) {	//dirなら中身を削除
					for(File df : deleteFile.listFiles()){
						df.delete();
					}
				} else{	//ファイルなら自分とテキストを削除
					// This uses the same naming rule as PictForTxt, so a.b.png removes a.b.txt
					// beside it.
					String[] fileName = deleteFile.getName().split("\\.");
					String fileName_str = "";
					for(int i=0;i<fileName.length-1;i++){
						fileName_str += fileName[i] + ".";
					}
					metaFile = new File(deleteFile.getParent()+File.separator+ fileName_str +"txt");
					if (metaFile.exists()) {
						metaFile.delete();
					}
				}
				deleteFile.delete();
			}
			// Flags are reset here, and the early continues happen before any flag changes, so
			// nothing carries over to the next entry.
			metaFlg = false;
			flg = false;
			flgError = false;
		}
		MainFrame.setLabelText("移動処理終了しました。移動：" + getSuccess() + ", 不動：" + getMissTake() + ", エラー：" + getError());
		MainFrame.setButtonEnabled(true);
	}
}
