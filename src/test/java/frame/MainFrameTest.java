/*
 * Drives the real launch path, MainFrame.main reading split.csv from the working directory, and
 * checks the resulting Swing window, menus, tag table and status label through JUnit. Each test
 * writes its own split.csv and SQLite history database under the temp folder, then acts through
 * button clicks, menu clicks and static MainFrame calls. Modal dialogs block the clicking thread,
 * so answer() must be queued before the click and replies come from a background thread. Static
 * state (mf, messages, MainFrame's maps and files) carries across tests, so close() disposes the
 * frame and message checks clear the list first.
 */
package frame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import function.PictMove;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

//MainFrameを作業フォルダ(target/work)のsplit.csvから起動して各操作を確かめる
@Timeout(60)
class MainFrameTest {
	@TempDir
	File dir;
	File from, std;
	/**
	 * Static because the dialog replies are static lambdas; tests that read it clear it first,
	 * since entries from earlier tests would otherwise remain.
	 */
	static List<String> messages = new ArrayList<String>();//閉じたエラーダイアログの文言
	static MainFrame mf;

	@AfterEach
	void close() {
		// Disposing here keeps windows from one test out of Window.getWindows(), which answer()
		// scans in later tests.
		if (mf != null) mf.dispose();
		mf = null;
	}

	//split.csvを作業フォルダに書き、ユーザーと同じくmainで起動
	void start(File ank, String... tags) throws Exception {
		from = mkdir("from");
		std = mkdir("std");
		// The first line is the tag count, then four header rows, then one "tag,path" row per tag;
		// for tags tagA and tagB it starts "2\n" and ends with two rows pointing to dir/tagA and
		// dir/tagB.
		String s = tags.length + "\n移動元," + from + "\n振り分け,split.csv\n移動先," + std + "\nankpixiv," + ank + "\n";
		for (String t : tags) {
			s += t + "," + new File(dir, t) + "\n";
		}
		// The relative path puts split.csv in the process working directory, where MainFrame.main
		// looks for it on launch.
		Files.writeString(new File("split.csv").toPath(), s);
		MainFrame.main(null);
		mf = MainFrame.mf;
	}

	File mkdir(String name) {
		File f = new File(dir, name);
		f.mkdirs();
		return f;
	}

	File write(File d, String name, String text) throws Exception {
		return Files.writeString(new File(d, name).toPath(), text).toFile();
	}

	//ankpixiv.sqliteを作る(filename, tagsの組)
	File db(String... rows) throws Exception {
		// A fresh subfolder per call lets several databases all be named ankpixiv.sqlite, the only
		// name FileFilterForSqlite accepts.
		File f = new File(Files.createTempDirectory(dir.toPath(), "db").toFile(), "ankpixiv.sqlite");
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + f)) {
			c.createStatement().execute("create table histories(filename text, tags text)");
			PreparedStatement ps = c.prepareStatement("insert into histories values(?,?)");
			// Arguments are consumed as filename/tags pairs; an odd count would index past the
			// end, and no arguments give an empty histories table.
			for (int i = 0; i < rows.length; i += 2) {
				ps.setString(1, rows[i]);
				ps.setString(2, rows[i + 1]);
				ps.execute();
			}
		}
		return f;
	}

	/**
	 * Depth-first search of the whole component tree; a match that is itself a Container is both
	 * added and searched.
	 */
	static <T> List<T> find(Container c, Class<T> type) {
		List<T> list = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) list.add(type.cast(child));
			if (child instanceof Container) list.addAll(find((Container) child, type));
		}
		return list;
	}

	JButton button(String text) {
		// get() throws if no button has exactly this text, which fails the test at once.
		return find(mf, JButton.class).stream().filter(b -> b.getText().equals(text)).findFirst().get();
	}

	JTable table() {
		return find(mf, JTable.class).get(0);
	}

	List<String> column(int col) {
		List<String> list = new ArrayList<String>();
		// getValueAt reads in view order, so the list follows any active sort rather than model
		// order.
		for (int i = 0; i < table().getRowCount(); i++) list.add(table().getValueAt(i, col).toString());
		return list;
	}

	List<String> labels() {
		return find(mf, JLabel.class).stream().map(JLabel::getText).toList();
	}

	/**
	 * Relies on the status label being the last JLabel in traversal order.
	 */
	String status() {
		List<String> l = labels();
		return l.get(l.size() - 1);
	}

	//開くモーダルダイアログに順に答える(別スレッド)
	@SafeVarargs
	static void answer(Consumer<JDialog>... acts) {
		// Polls every 50 ms for a showing JDialog, keeping the last one found, because the dialog
		// appears only after the blocking click has started.
		Thread t = new Thread(() -> {
			try {
				for (Consumer<JDialog> act : acts) {
					JDialog d = null;
					while (d == null) {
						Thread.sleep(50);
						for (Window w : Window.getWindows()) {
							if (w instanceof JDialog && w.isShowing()) d = (JDialog) w;
						}
					}
					JDialog shown = d;
					Thread.sleep(100);//JOptionPaneは表示の後で値を戻すので、それを待つ
					// Swing components are touched only on the event thread; the loop then waits
					// for the dialog to close so the next reply is not sent to the same dialog.
					SwingUtilities.invokeLater(() -> act.accept(shown));
					while (shown.isShowing()) Thread.sleep(50);
				}
			} catch (InterruptedException e) {
			}
		});
		// Daemon so a reply waiting for a dialog that never opens cannot keep the JVM running
		// after the tests.
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Approving the selection closes the chooser with its approve result, as if the user had
	 * picked the file.
	 */
	static Consumer<JDialog> choose(File f) {
		return d -> {
			JFileChooser fc = find(d, JFileChooser.class).get(0);
			fc.setSelectedFile(f);
			fc.approveSelection();
		};
	}

	/**
	 * Records the message before setting the value; setting a value on the pane is what closes its
	 * dialog.
	 */
	static Consumer<JDialog> ok = d -> {
		JOptionPane op = find(d, JOptionPane.class).get(0);
		messages.add(op.getMessage().toString());
		op.setValue(JOptionPane.YES_OPTION);
	};

	@Test
	void startWithSplitFile() throws Exception {
		File ank = db("a.jpg", "tagA foo");
		start(ank, "tagA", "tagB");
		assertTrue(mf.isShowing());
		assertEquals(List.of("tagA", "tagB"), column(0).stream().sorted().toList());
		assertTrue(column(1).contains(new File(dir, "tagB").getPath()));
		assertTrue(labels().contains("ankpixiv.sqlite： \"" + ank.getPath() + "\""));
		assertTrue(labels().contains("移動元：\"" + from.getPath() + "\""));
		assertTrue(labels().contains("標準移動先：\"" + std.getPath() + "\""));
		assertEquals("起動完了,ankpixiv.sqlite読込完了", status());
		assertEquals(Map.of("a.jpg", "tagA foo"), MainFrame.ankpixivmap);
		// Menu 1 item 1 is the one chooseDatabaseAndFolders uses to pick ankpixiv.sqlite.
		assertTrue(mf.getJMenuBar().getMenu(1).getItem(1).isEnabled());
	}

	@Test
	void startWithoutSplitFile() throws Exception {
		new File("split.csv").delete();
		// Clearing these static fields makes main behave as on a first launch, since an earlier
		// test in the same JVM may have set them.
		MainFrame.ankpixivFile = MainFrame.fromFile = MainFrame.defaultFile = null;//新しく起動したときと同じ
		MainFrame.main(null);
		mf = MainFrame.mf;
		assertTrue(mf.isShowing());
		assertEquals(0, table().getRowCount());
		assertTrue(mf.getJMenuBar().getMenu(1).getItem(0).isEnabled());
		// Only loading a split file (item 0) is available until one has been read; the database
		// and folder choices stay disabled.
		for (int i = 1; i < 4; i++) {
			assertFalse(mf.getJMenuBar().getMenu(1).getItem(i).isEnabled());
		}
		assertFalse(button("保存").isEnabled() || button("実行").isEnabled());
		// A split file with count 0 and no tag rows is enough to enable Save and Run.
		answer(choose(write(dir, "split.csv", "0\n移動元," + dir + "\n振り分け,x\n移動先," + dir + "\nankpixiv," + db() + "\n")));
		mf.getJMenuBar().getMenu(1).getItem(0).doClick();
		assertTrue(button("保存").isEnabled() && button("実行").isEnabled());
	}

	@Test
	void loadSplitFile() throws Exception {
		start(db(), "tagA");
		// Declares one tag; loading it should replace the table and reload ankpixivmap from this
		// file's database.
		File other = write(dir, "other.csv", "1\n移動元,/o/from\n振り分け,x\n移動先,/o/std\nankpixiv," + db("z.jpg", "tagZ") + "\ntagZ,/o/z\n");
		answer(choose(other));
		mf.getJMenuBar().getMenu(1).getItem(0).doClick();
		assertEquals(List.of("tagZ"), column(0));
		assertTrue(labels().contains("移動元：\"/o/from\""));
		assertEquals("振り分けファイル読込完了", status());
		assertEquals(Map.of("z.jpg", "tagZ"), MainFrame.ankpixivmap);

		messages.clear();
		// "1\n" promises a tag but has no header rows, so loading fails, an error dialog appears,
		// and the previous status must stay.
		answer(choose(write(dir, "broken.csv", "1\n")), ok);
		mf.getJMenuBar().getMenu(1).getItem(0).doClick();
		assertTrue(messages.get(0).startsWith("ファイルを読み込めませんでした"));
		assertEquals("振り分けファイル読込完了", status());
	}

	@Test
	void chooseDatabaseAndFolders() throws Exception {
		start(db(), "tagA");
		File ank = db("n.jpg", "tagN");
		answer(choose(ank));
		mf.getJMenuBar().getMenu(1).getItem(1).doClick();
		assertEquals("ankpixiv.sqlite読込完了", status());
		assertEquals(Map.of("n.jpg", "tagN"), MainFrame.ankpixivmap);

		File f = mkdir("from2");
		answer(choose(f));
		mf.getJMenuBar().getMenu(1).getItem(2).doClick();
		assertEquals("移動元選択完了", status());
		assertTrue(labels().contains("移動元：\"" + f.getPath() + "\""));

		File s = mkdir("std2");
		answer(choose(s));
		mf.getJMenuBar().getMenu(1).getItem(3).doClick();
		assertEquals("標準移動先選択完了", status());
		assertTrue(labels().contains("標準移動先：\"" + s.getPath() + "\""));
	}

	@Test
	void fileFilters() {
		MainFrame m = new MainFrame();
		// Inner classes, so each filter needs an enclosing MainFrame instance.
		MainFrame.FileFilterForTxt txt = m.new FileFilterForTxt();
		MainFrame.FileFilterForSqlite sqlite = m.new FileFilterForSqlite();
		// Directories pass both filters so the chooser can still browse into folders; the
		// extension check ignores case.
		assertTrue(txt.accept(dir));
		assertTrue(txt.accept(new File("split.CSV")));
		assertTrue(txt.accept(new File("split.txt")));
		assertFalse(txt.accept(new File("a.jpg")));
		assertFalse(txt.accept(new File("split")));
		assertTrue(sqlite.accept(dir));
		assertTrue(sqlite.accept(new File("ankpixiv.sqlite")));
		assertFalse(sqlite.accept(new File("other.sqlite")));
		m.dispose();
	}

	@Test
	void saveLoadsBackSame() throws Exception {
		start(db(), "tagA", "tagB");
		// Adds a third tag without the dialog, so the saved file must hold three rows.
		MainFrame.PutMap("tagC", "/c");
		button("保存").doClick();
		assertEquals("保存完了", status());
		// Relaunching from the saved split.csv proves the save round-trips tags and both folders.
		mf.dispose();
		MainFrame.main(null);
		mf = MainFrame.mf;
		assertEquals(Map.of("tagA", new File(dir, "tagA").getPath(), "tagB", new File(dir, "tagB").getPath(), "tagC", "/c"), MainFrame.splitmap);
		assertEquals(3, table().getRowCount());
		assertTrue(labels().contains("移動元：\"" + from.getPath() + "\""));
		assertTrue(labels().contains("標準移動先：\"" + std.getPath() + "\""));
	}

	@Test
	void addTag() throws Exception {
		start(db(), "tagA");
		MainFrame.PutMap("tagB", "/b");
		assertEquals(List.of("tagA", "tagB"), column(0).stream().sorted().toList());
		messages.clear();
		answer(ok);
		// A duplicate tag brings up the message dialog and keeps the first path, /b.
		MainFrame.PutMap("tagB", "/other");
		assertEquals(List.of("すでに同じタグが登録されています"), messages);
		assertEquals(List.of("/b", new File(dir, "tagA").getPath()), column(1).stream().sorted().toList());
	}

	@Test
	void editTag() throws Exception {
		start(db(), "tagA", "tagB");
		// The row is selected by view index, found from the view-ordered column.
		table().setRowSelectionInterval(column(0).indexOf("tagB"), column(0).indexOf("tagB"));
		// The edit dialog is an EditTagFrame; the rename must replace the tagB key, not add a new
		// one.
		answer(d -> {
			EditTagFrame e = (EditTagFrame) d;
			e.tagnameField.setText("tagX");
			e.pathField.setText("/x");
			e.editButton.doClick();
		});
		button("編集").doClick();
		assertEquals(Map.of("tagA", new File(dir, "tagA").getPath(), "tagX", "/x"), MainFrame.splitmap);
		assertEquals(List.of("tagA", "tagX"), column(0).stream().sorted().toList());
	}

	@Test
	void deleteTag() throws Exception {
		start(db(), "tagA", "tagB");
		table().setRowSelectionInterval(column(0).indexOf("tagA"), column(0).indexOf("tagA"));
		answer(ok);
		button("削除").doClick();
		assertEquals(List.of("tagB"), column(0));
	}

	@Test
	void sortByHeader() throws Exception {
		start(db(), "b", "c", "a");
		RowSorter<?> sorter = table().getRowSorter();
		// Three toggles are expected to give ascending, descending, then no sort keys, after which
		// view order must equal model order.
		sorter.toggleSortOrder(0);
		assertEquals(List.of("a", "b", "c"), column(0));
		sorter.toggleSortOrder(0);
		assertEquals(List.of("c", "b", "a"), column(0));
		sorter.toggleSortOrder(0);
		assertTrue(sorter.getSortKeys().isEmpty());
		for (int i = 0; i < 3; i++) {
			assertEquals(table().getModel().getValueAt(i, 0), table().getValueAt(i, 0));
		}
	}

	//実行ボタンを押して終わるまで待つ
	void pressRun() throws Exception {
		// Run works in the background with the button disabled; it turning enabled again marks the
		// end.
		JButton run = button("実行");
		run.doClick();
		while (!run.isEnabled()) Thread.sleep(50);
	}

	@Test
	void run() throws Exception {
		// a.jpg's history tags match tagA and tagB, so it goes to both; c.jpg has neither history
		// nor text and stays.
		start(db("a.jpg", "tagA tagB foo"), "tagA", "tagB");
		File tagA = mkdir("tagA"), tagB = mkdir("tagB");
		write(from, "a.jpg", "a");
		write(from, "b.png", "b");
		write(from, "b.txt", "illust.tags.0\n\ttagB\n");
		write(from, "c.jpg", "c");
		write(from, "d.jpg", "d");
		write(from, "d.txt", "illust.tags.0\n\tzzz\n");
		File manga = new File(from, "manga1");
		manga.mkdir();
		write(manga, "p1.jpg", "p");
		write(manga, "meta.txt", "illust.tags.0\n\ttagA\n");
		List<String> titles = new ArrayList<String>();
		// Only the first space-separated word of the title is kept, giving progress such as "3/7".
		mf.addPropertyChangeListener("title", e -> titles.add(e.getNewValue().toString().split(" ")[0]));
		List<Object> enabled = new ArrayList<Object>();
		button("実行").addPropertyChangeListener("enabled", e -> enabled.add(e.getNewValue()));
		pressRun();

		assertTrue(new File(tagA, "a.jpg").exists() && new File(tagB, "a.jpg").exists());
		assertTrue(new File(tagB, "b.png").exists() && new File(tagB, "b.txt").exists());
		assertTrue(new File(tagA, "manga1/p1.jpg").exists() && new File(tagA, "manga1/meta.txt").exists());
		assertTrue(new File(std, "d.jpg").exists() && new File(std, "d.txt").exists());
		assertEquals(List.of("c.jpg"), List.of(from.list()));
		assertEquals("移動処理終了しました。移動：5, 不動：0, エラー：0", status());
		// Seven entries sit in the source folder (six files and manga1), so progress counts to 7.
		assertEquals(List.of("1/7", "2/7", "3/7", "4/7", "5/7", "6/7", "7/7"), titles.stream().filter(t -> t.contains("/")).toList());
		assertEquals(List.of(false, true), enabled);

		titles.clear();
		pressRun();
		// After the first run only c.jpg remains, so progress is "1/1".
		assertEquals(List.of("1/1"), titles.stream().filter(t -> t.contains("/")).toList());
		assertEquals("移動処理終了しました。移動：0, 不動：0, エラー：0", status());
	}

	@Test
	void pictureListedAfterItsText() throws Exception {
		start(db(), "tagB");
		File tagB = mkdir("tagB");
		File txt = write(from, "b.txt", "illust.tags.0\n\ttagB\n");
		File png = write(from, "b.png", "b");
		// Called on the test thread with the text file before its picture, to check the pair is
		// still found in that order.
		new PictMove(MainFrame.splitmap, MainFrame.ankpixivmap, new File[] {txt, png}, std).run();
		assertTrue(new File(tagB, "b.png").exists() && new File(tagB, "b.txt").exists());
		assertEquals(0, from.list().length);
		assertEquals("移動処理終了しました。移動：1, 不動：0, エラー：0", status());
	}

	@Test
	void copyFailsKeepsOriginal() throws Exception {
		// The tagA folder is never created here, and the run reports one error while both files
		// stay in place.
		start(db("a.jpg", "tagA"), "tagA");
		write(from, "a.jpg", "a");
		write(from, "a.txt", "illust.tags.0\n\ttagA\n");
		pressRun();
		assertEquals(List.of("a.jpg", "a.txt"), List.of(from.list()).stream().sorted().toList());
		assertEquals("移動処理終了しました。移動：0, 不動：0, エラー：1", status());

		// Pointing tagA at the source folder itself makes the run count the file as not moved
		// instead of as an error.
		MainFrame.splitmap.put("tagA", from.getPath());//移動先が移動元と同じでコピーできない
		pressRun();
		assertEquals(List.of("a.jpg", "a.txt"), List.of(from.list()).stream().sorted().toList());
		assertEquals("移動処理終了しました。移動：0, 不動：1, エラー：0", status());
	}

	@Test
	void runWithoutDatabase() throws Exception {
		messages.clear();
		// Queued before start because the database error dialog opens during launch and blocks it.
		answer(ok);
		// A text file named ankpixiv.sqlite cannot be opened as SQLite, so the history map is
		// unavailable.
		start(write(dir, "ankpixiv.sqlite", "not a database"), "tagB");
		assertTrue(messages.get(0).startsWith("ankpixiv.sqliteを読み込めませんでした"));
		assertEquals("起動完了,ankpixiv.sqlite読込失敗", status());
		File tagB = mkdir("tagB");
		write(from, "a.jpg", "a");
		write(from, "b.png", "b");
		write(from, "b.txt", "illust.tags.0\n\ttagB\n");
		// Without history, a.jpg stays, and b.png is sorted only through b.txt's tag.
		pressRun();
		assertTrue(new File(tagB, "b.png").exists());
		assertEquals(List.of("a.jpg"), List.of(from.list()));
		assertEquals("移動処理終了しました。移動：1, 不動：0, エラー：0", status());
	}
}
