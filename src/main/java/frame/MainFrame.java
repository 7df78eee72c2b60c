/*
 * Builds the main Swing window for a tag-to-folder table and wires its menus and buttons to static
 * state that other classes read and change. Every change (add, edit, delete, load) goes into
 * splitmap first, and then setTableAll rebuilds every table row from it. A successful split-file
 * load enables the remaining load items and the save and run buttons. Right after that load the
 * code reads fromFile and ankpixivFile, and setLabelText reads all four File fields, so they must
 * be set by then. Run lists the source folder, resets the progress counter and hands splitmap,
 * ankpixivmap, the listing and defaultFile to PictMove.
 */
package frame;

import function.HashMapList;
import function.PictMove;
import function.SQLite;
import function.TextController;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.SortOrder;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

//メインのフレーム

public class MainFrame extends JFrame {
	/**
	 * Single instance assigned in main; static methods such as PutMap, EditMap and setProgress go
	 * through it, so they must not run before main assigns it.
	 */
	protected static MainFrame mf;
	/**
	 * One add dialog is created when the class loads and is reused; edit dialogs are created fresh
	 * on each edit click in ButtonEvent.
	 */
	private static AddTagFrame adf = new AddTagFrame();//ダイアログ
	private static EditTagFrame etf;
	private static TextController tc = new TextController();//テキストファイル読み書き用
	private static HashMapList hml = new HashMapList();//hashmapを文字列の2重配列に変換
	private static SQLite sqlite = new SQLite();

	private static final long serialVersionUID = 8130604686798190445L;
	private JScrollPane scrollPane;//テーブル
	private DefaultTableModel dtm;
	private JTable table;

	private JMenuBar menubar;//メニューバー
	private JMenu file;
	private JMenu load;
	private static JLabel ankpixivLabel;
	private static JLabel fromLabel;
	private static JLabel defaultLabel;
	private static JLabel stateLabel;
	private JMenuItem exitItem;
	private JMenuItem loadItem;
	private JMenuItem ankItem;
	private JMenuItem fromItem;
	private JMenuItem defaultItem;

	private static JButton saveButton;
	private static JButton runButton;
	private static JButton addButton;
	private static JButton editButton;
	private static JButton deleteButton;

	private JFileChooser filechooser;//ファイル選択ダイアログ

	/**
	 * Frame font captured once in the constructor, before the menu bar is built, and applied to
	 * the menu bar and both menus.
	 */
	private final Font font;

	//フレームのメインタイトルバー文字列
	private static final String NAME_VER = "PictSplit ver2.5";
	private static final String ANKPIXIV = "ankpixiv.sqlite：";
	private static final String FROM_DIR = "移動元：";
	private static final String DEFAULT_DIR = "標準移動先：";

	//テーブルの列名
	private final String[] COLUMN_NAME = {"タグ", "フォルダパス"};
	/**
	 * Rows last fed to the table by setTableAll; each inner array becomes one table row.
	 */
	private String[][] tag_path;

	public static File splitFile;
	public static File ankpixivFile;
	public static File fromFile;
	public static File defaultFile;

	/**
	 * Tag to folder path; the table only mirrors this map. 200 and 1000 are initial capacities,
	 * and both maps grow past them.
	 */
	public static HashMap<String, String> splitmap = new HashMap<String, String>(200);
	public static HashMap<String, String> ankpixivmap = new HashMap<String, String>(1000);
	/**
	 * Listing of fromFile; refreshed on a split-file load, on choosing the source folder and at
	 * the start of each run.
	 */
	public static File[] allFileAndDir;

	/**
	 * Progress counter and total for setProgress; the run button resets cnt to 0 and sets fileMax
	 * to the listing size.
	 */
	private static int cnt = 0;
	private static int fileMax = 0;

	public MainFrame() {
		font = getFont();
		setTitle(NAME_VER);
		setSize(800, 600);
		setLocationRelativeTo(null);
		setLayout(new BorderLayout());
		setDefaultCloseOperation(EXIT_ON_CLOSE);

		iniMenuBar();//メニューバー設定
		iniTable();//テーブル設定
		iniLabel();//ラベル(テーブル上)設定
		iniButton();
		iniState();//ステータスバー

		// Shared by all four load items; each branch resets the selection mode, filter and title
		// before opening it, because the previous branch's settings would otherwise carry over.
		filechooser = new JFileChooser(new File("."));// 初期ファイル表示
	}

	// メニューバーの設定
	private void iniMenuBar() {
		menubar = new JMenuBar();
		menubar.setFont(font);

		exitItem = setMenuItem("終了");
		loadItem = setMenuItem("振り分けファイル");
		ankItem = setMenuItem("ankpixiv.sqlite");
		// These three stay disabled until setMenuTrue, which is called only after a split file
		// loads successfully.
		ankItem.setEnabled(false);
		fromItem = setMenuItem("移動元");
		fromItem.setEnabled(false);
		defaultItem = setMenuItem("標準移動先");
		defaultItem.setEnabled(false);

		file = new JMenu("ファイル");
		file.setFont(font);
		file.add(exitItem);
		load = new JMenu("ロード");
		load.setFont(font);
		load.add(loadItem);
		load.add(ankItem);
		load.add(fromItem);
		load.add(defaultItem);

		menubar.add(file);
		menubar.add(load);

		setJMenuBar(menubar);
	}

	//メニューアイテムの設定
	private JMenuItem setMenuItem(String s) {
		JMenuItem mi = new JMenuItem(s);
		// Each item gets its own listener instance, which finds the clicked item by comparing the
		// event source with the item fields.
		mi.addActionListener(new MenuItemEvent());// アクションリスナ
		mi.setFont(new Font("ＭＳ Ｐゴシック", Font.PLAIN, 13));
		return mi;
	}

	// テーブルを設定
	private void iniTable() {
		dtm = new DefaultTableModel(COLUMN_NAME, 0);
		table = new JTable(dtm) {
			private static final long serialVersionUID = 2353885668374913255L;
			private final Color evenColor = new Color(240, 240, 255);

			// 偶数行に色を付ける
			public Component prepareRenderer(TableCellRenderer renderer,
					int rowIndex, int vColIndex) {
				// rowIndex is the view row, so stripes keep alternating after sorting; counting
				// from zero, rows 0, 2 and 4 get evenColor. Both colours are set in each branch
				// because the same renderer component is reused across cells.
				Component c = super.prepareRenderer(renderer, rowIndex,
						vColIndex);
				if (isRowSelected(rowIndex)) {
					c.setForeground(getSelectionForeground());
					c.setBackground(getSelectionBackground());
				} else {
					c.setForeground(getForeground());
					c.setBackground((rowIndex % 2 == 0) ? evenColor
							: getBackground());
				}
				return c;
			}

			// 編集不可
			@Override
			public boolean isCellEditable(int row, int col) {
				// Cells are read-only; changes go through the dialogs and splitmap, and then
				// setTableAll rebuilds the rows.
				return false;
			}
		};

		// ソートを３状態に。デフォルトでテーブルのカラムのソートは２状態になっている。
		TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(dtm) {
			// The default toggle cycles between ascending and descending. Here, when the first
			// sort key is this column and already descending, the keys are cleared instead. Three
			// clicks on column 0 give ascending, descending, then model order.
			public void toggleSortOrder(int column) {
				if (column >= 0 && column < getModelWrapper().getColumnCount()
						&& isSortable(column)) {
					List<? extends SortKey> keys = new ArrayList<SortKey>(
							getSortKeys());
					// Empty keys mean unsorted, so the click falls through to the default toggle
					// and starts ascending.
					if (!keys.isEmpty()) {
						SortKey sortKey = keys.get(0);
						if (sortKey.getColumn() == column
								&& sortKey.getSortOrder() == SortOrder.DESCENDING) {
							setSortKeys(null);
							return;
						}
					}
				}
				super.toggleSortOrder(column);
			}
		};
		table.setRowSorter(sorter);//ソート

		//テーブルヘッダ移動禁止
		JTableHeader tHeader = table.getTableHeader();
		// Column order is fixed so view column 0 stays the tag and column 1 the path, which
		// ButtonEvent reads by index.
		tHeader.setReorderingAllowed(false);

		//テーブル配置
		scrollPane = new JScrollPane(table);
		scrollPane.setBackground(Color.GRAY);
		add(scrollPane, BorderLayout.CENTER);
	}

	//ラベルの設定
	private void iniLabel() {
		JPanel pane = new JPanel();
		pane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));//縦並び配置

		ankpixivLabel = setLabelL(ANKPIXIV);
		defaultLabel = setLabelL(DEFAULT_DIR);
		fromLabel = setLabelL(FROM_DIR);

		pane.add(ankpixivLabel);
		pane.add(fromLabel);
		pane.add(defaultLabel);

		add(pane, BorderLayout.NORTH);
	}

	//ボタンの設定
	private void iniButton() {
		//テーブル操作系
		//実行、保存ボタン
		JPanel pane = new JPanel();
		pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));
		pane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		add(pane, BorderLayout.EAST);

		//テーブル操作
		JPanel pane2 = new JPanel();
		pane2.setLayout(new BoxLayout(pane2, BoxLayout.Y_AXIS));
		// The 100 px bottom gap separates the table buttons from save and run.
		pane2.setBorder(BorderFactory.createEmptyBorder(0, 0, 100, 0));

		JLabel manip = setLabelC("テーブル操作");
		addButton = setButton("追加");
		editButton = setButton("編集");
		deleteButton = setButton("削除");

		pane2.add(manip);
		pane2.add(addButton);
		pane2.add(Box.createRigidArea(new Dimension(1, 10)));//空白追加
		pane2.add(editButton);
		pane2.add(Box.createRigidArea(new Dimension(1, 10)));//空白追加
		pane2.add(deleteButton);

		pane.add(pane2);

		//保存ボタン
		JPanel pane3 = new JPanel();
		pane3.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

		saveButton = setButton("保存");
		// Save and run start disabled; setMenuTrue or setButtonEnabled switches them on.
		saveButton.setEnabled(false);
		saveButton.setPreferredSize(new Dimension(100, 50));
		saveButton.setFont(new Font(null, Font.PLAIN, 20));

		pane3.add(saveButton);

		pane.add(pane3);

		// Run
		JPanel pane4 = new JPanel();

		runButton = setButton("実行");
		runButton.setEnabled(false);
		runButton.setPreferredSize(new Dimension(100, 50));
		runButton.setFont(new Font(null, Font.PLAIN, 20));

		pane4.add(runButton);

		pane.add(pane4);
	}

	//ボタンの設定
	private JButton setButton(String s) {
		JButton button = new JButton(s);
		button.setAlignmentX(Component.CENTER_ALIGNMENT);//配置設定
		button.addActionListener(new ButtonEvent());// アクションリスナ
		button.setFont(getFont());
		return button;
	}

	//表下のステータスバーの設定
	private void iniState() {
		JPanel pane = new JPanel();
		pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));
		JSeparator sep = new JSeparator(JSeparator.HORIZONTAL);
		stateLabel = setLabelL("ステータス");
		pane.add(sep);
		pane.add(stateLabel);
		add(pane, BorderLayout.SOUTH);
	}

	//True初期化で選択可能にするメソッド
	void setMenuTrue() {
		ankItem.setEnabled(true);
		fromItem.setEnabled(true);
		defaultItem.setEnabled(true);
		saveButton.setEnabled(true);
		runButton.setEnabled(true);
	}

	//ボタン有効/無効設定
	public static void setButtonEnabled(boolean b) {
		// Turns all five buttons on or off together; the run branch calls it with false just
		// before starting the move.
		addButton.setEnabled(b);
		editButton.setEnabled(b);
		deleteButton.setEnabled(b);
		saveButton.setEnabled(b);
		runButton.setEnabled(b);
	}

	//センタリングラベル設定
	JLabel setLabelC(String str) {
		JLabel label = new JLabel(str);
		label.setAlignmentX(Component.CENTER_ALIGNMENT);//段落設定
		label.setFont(getFont());
		return label;
	}

	//左詰めラベル設定
	JLabel setLabelL(String str) {
		JLabel label = new JLabel(str);
		label.setAlignmentX(Component.LEFT_ALIGNMENT);//段落設定
		label.setFont(getFont());
		return label;
	}

	//ステータス文字列を表示
	public static void setLabelText(String str) {
		// Reads mf and all four File fields without null checks, so it may only be called once mf
		// exists and those fields are set. The title and all three path labels are rewritten on
		// every status change.
		mf.setTitle(NAME_VER + " \"" + splitFile.getPath() + "\"");
		ankpixivLabel.setText(ANKPIXIV + " \"" + ankpixivFile.getPath() + "\"");
		fromLabel.setText(FROM_DIR + "\"" + fromFile.getPath() + "\"");
		defaultLabel.setText(DEFAULT_DIR + "\"" + defaultFile.getPath() + "\"");
		stateLabel.setText(str);
	}

	public static void setProgress() {
		// Prefix increment, so after a run resets cnt the first call shows 1. With fileMax 50, the
		// title begins "1/50 PictSplit ver2.5", followed directly by the absolute path with no
		// space.
		mf.setTitle(++cnt + "/" + fileMax + " " + NAME_VER + splitFile.getAbsolutePath());
	}

	//テーブルにmapの内容を表示
	void setTableAll() {
		// Clears and refills every row from splitmap; rows appear in the order hml.list returns
		// them.
		tag_path = hml.list(splitmap);
		dtm.setRowCount(0);//行削除
		for (int i = 0; i < tag_path.length; i++) {
			dtm.addRow(tag_path[i]);
		}
	}

	//AddTagFrameのキャッシュ追加
	public static void PutMap(String tag, String path) {
		// A tag already present is rejected with an error dialog, and splitmap stays unchanged.
		if (!splitmap.containsKey(tag)) {
			splitmap.put(tag, path);
			mf.setTableAll();//mapからテーブルにセット
		} else {
			JOptionPane.showMessageDialog(null, "すでに同じタグが登録されています", "タグが存在します", JOptionPane.ERROR_MESSAGE);
		}
	}

	//EditTagFrameのキャッシュ変更
	public static void EditMap(String tag, String path) {
		// The tag key stays the same and only its path changes; a tag not yet in the map is simply
		// added.
		splitmap.remove(tag);//一度マップから削除
		splitmap.put(tag, path);
		mf.setTableAll();//マップからテーブルにセット
	}

	//hashmapから値を削除
	public void DeleteMap(String tag) {
		// Removing a tag that is not in the map changes nothing, but the table is still rebuilt.
		splitmap.remove(tag);//一度マップ削除
		mf.setTableAll();//マップからテーブルにセット
	}

	//メイン
	public static void main(String[] args) {
		// mf is assigned first because setTableAll, setMenuTrue and setLabelText below all depend
		// on the instance.
		mf = new MainFrame();
		// Looks for split.csv in the working directory. If it is missing or fails to load, the
		// window opens with the three later load items, save and run disabled until a file is
		// chosen from the menu.
		splitFile = new File("split.csv").getAbsoluteFile();
		if (splitFile.exists()) {
			if (tc.LoadFile(splitFile)) {
				mf.setTableAll();
				mf.setMenuTrue();
				// fromFile and ankpixivFile are read right after a successful load, so they must
				// be set by then.
				allFileAndDir = fromFile.listFiles();

				ankpixivmap = sqlite.Load("filename", "tags", ankpixivFile.getAbsolutePath());
				// A null map from sqlite.Load is shown as a failed read in the status bar, and
				// startup still continues.
				if (ankpixivmap != null) {
					setLabelText("起動完了,ankpixiv.sqlite読込完了");
				} else {
					setLabelText("起動完了,ankpixiv.sqlite読込失敗");
				}
			}
		}

		mf.setVisible(true);
	}

	//拡張子がcsvかtxtのファイルのみ表示
	class FileFilterForTxt extends FileFilter {
		/**
		 * Folders always pass so the user can browse into them. Otherwise the text after the last
		 * dot is compared without case: a.CSV and b.tar.txt pass, while csv with no dot and c.
		 * with an empty extension do not.
		 */
		public boolean accept(File f) {
			if (f.isDirectory()) {
				return true;
			}

			String fp = f.getName();
			int i = fp.lastIndexOf('.');
			if (i < 0) {
				return false;
			}

			String exent = fp.substring(i + 1).toLowerCase();
			if (exent.equals("csv")) {
				return true;
			}
			if (exent.equals("txt")) {
				return true;
			}

			return false;
		}

		public String getDescription() {
			return "csv,txt";
		}
	}

	class FileFilterForSqlite extends FileFilter {
		/**
		 * Passes folders, and files whose whole name equals ankpixiv.sqlite without regard to
		 * case; the dot check only turns away names without a dot early.
		 */
		public boolean accept(File f) {
			if (f.isDirectory()) {
				return true;
			}

			String fp = f.getName();
			int i = fp.lastIndexOf('.');
			if (i < 0) {
				return false;
			}

			String fileName = fp.toLowerCase();
			if (fileName.equals("ankpixiv.sqlite")) {
				return true;
			}

			return false;
		}

		public String getDescription() {
			return "sqliteファイル";
		}
	}

	// メニューアイテムのアクションリスナ
	class MenuItemEvent implements ActionListener {
		/**
		 * Result of the last dialog; each branch overwrites it before testing it.
		 */
		int button_select;

		FileFilterForTxt ffft;
		FileFilterForSqlite fffs;

		//コンストラクタ
		MenuItemEvent() {
			ffft = new FileFilterForTxt();
			fffs = new FileFilterForSqlite();
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (loadItem == e.getSource()) {// 振り分けファイル
				filechooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				filechooser.setFileFilter(ffft);
				filechooser.setDialogTitle("振り分けファイル選択");

				button_select = filechooser.showOpenDialog(null);
				if (button_select == JFileChooser.APPROVE_OPTION) {
					// The chosen file is stored in splitFile even when loading it fails.
					splitFile = filechooser.getSelectedFile();
					boolean flg = tc.LoadFile(splitFile);
					if (flg) {
						setLabelText("振り分けファイル読込完了");
						setTableAll();
						setMenuTrue();
						allFileAndDir = fromFile.listFiles();
						// Unlike the ankItem branch, a null result here is not reported in the
						// status bar.
						ankpixivmap = sqlite.Load("filename", "tags", ankpixivFile.getAbsolutePath());
					}
				}
			} else if (ankItem == e.getSource()) {// ankpixiv.sqlite
				filechooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				filechooser.setFileFilter(fffs);
				filechooser.setDialogTitle("ankpixiv.sqlite選択");
				button_select = filechooser.showOpenDialog(null);
				if (button_select == JFileChooser.APPROVE_OPTION) {
					ankpixivFile = filechooser.getSelectedFile();
					ankpixivmap = sqlite.Load("filename", "tags", ankpixivFile.getAbsolutePath());
					if (ankpixivmap != null) {
						setLabelText("ankpixiv.sqlite読込完了");
					} else {
						setLabelText("ankpixiv.sqlite読込失敗");
					}
				}
			} else if (fromItem == e.getSource()) {// 移動元
				filechooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);//ディレクトリのみ選択可能
				// Drops the csv or sqlite filter left by an earlier branch, so folders are listed
				// without it.
				filechooser.setFileFilter(null);
				filechooser.setDialogTitle("移動元フォルダ選択");
				button_select = filechooser.showOpenDialog(null);
				if (button_select == JFileChooser.APPROVE_OPTION) {
					fromFile = filechooser.getSelectedFile();
					// Relisted right away, and again when run is pressed.
					allFileAndDir = fromFile.listFiles();//ファイル取得
					setLabelText("移動元選択完了");
				}
			} else if (defaultItem == e.getSource()) {// 標準移動先
				filechooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				filechooser.setFileFilter(null);
				filechooser.setDialogTitle("標準移動先フォルダ選択");
				button_select = filechooser.showOpenDialog(null);
				if (button_select == JFileChooser.APPROVE_OPTION) {
					defaultFile = filechooser.getSelectedFile();
					setLabelText("標準移動先選択完了");
				}
			} else if (exitItem == e.getSource()) {// 終了
				// Ends the JVM at once; nothing is saved first.
				System.exit(0);
			}
		}
	}

	//各ボタンのアクションリスナ
	class ButtonEvent implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			if (addButton == e.getSource()) {// ダイアログ表示
				adf.setVisible(true);
			} else if (editButton == e.getSource()) {// ダイアログ表示
				// getSelectedRow returns a view index, and getValueAt also takes view indices, so
				// the tag and path match the highlighted row even when sorted. -1 means no
				// selection, and then the click does nothing.
				int rows = table.getSelectedRow();
				if (rows != -1) {//選択行を編集
					etf = new EditTagFrame(table.getValueAt(rows, 0).toString(), table.getValueAt(rows, 1).toString());
					etf.setVisible(true);
				}
			} else if (deleteButton == e.getSource()) {// 削除ボタン
				// The confirmation appears before the selection is checked; with no row selected,
				// answering yes removes nothing.
				int st = JOptionPane.showConfirmDialog(null, "削除しますか？", "タグが存在します", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				if (st == JOptionPane.YES_OPTION) {
					int rows = table.getSelectedRow();
					if (rows != -1) {
						mf.DeleteMap(table.getValueAt(rows, 0).toString());
					}
				}
			} else if (saveButton == e.getSource()) {// 保存ボタン
				// Passes the entry count and the four paths; the status bar changes only when
				// SaveFile returns true.
				boolean flg = tc.SaveFile(splitmap.size(), fromFile.getPath(), splitFile.getPath(), defaultFile.getPath(), ankpixivFile.getPath());
				if (flg) {
					setLabelText("保存完了");
				}
			} else if (runButton == e.getSource()) {// 実行ボタン
				// Relists the source folder so that entries added since the last listing are
				// included; fileMax counts both files and folders in it.
				allFileAndDir = fromFile.listFiles();
				fileMax = allFileAndDir.length;
				cnt = 0;
				PictMove pm = new PictMove(splitmap, ankpixivmap, allFileAndDir, defaultFile);
				setLabelText("処理中");
				// Buttons are disabled and the status is set before pm.start(), so they are
				// already off when the move begins.
				setButtonEnabled(false);
				pm.start();
			}
		}
	}
}
