/*
 * Modal dialog, pre-filled with an existing tag name and folder, that lets the user rename the tag
 * or pick another folder. The name it was opened with is stored in the tagname field. Pressing
 * edit removes that name from MainFrame.splitmap and then passes the current field texts to
 * MainFrame.EditMap. The fields are cleared after an edit and when the window is closed.
 */
package frame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class EditTagFrame extends JDialog implements ActionListener{
	private static final long serialVersionUID = -5559953425819061825L;
	JPanel layoutPanel = new JPanel();
	JPanel tagPanel = new JPanel();
	JPanel pathPanel = new JPanel();
	JPanel fieldPanel = new JPanel();
	JLabel tagLabel = new JLabel("タグ名");
	JLabel pathLabel = new JLabel("移動先フォルダ");
	JTextField tagnameField = new JTextField(10);
	JTextField pathField = new JTextField(20);
	JButton pathButton = new JButton("参照");
	JButton editButton = new JButton("編集");
	JFileChooser fc = new JFileChooser(new File("."));
	/**
	 * tagname keeps the name the dialog was opened with, not the edited text, and is what
	 * identifies the entry to remove.
	 */
	String tagname,path;
	private void PanelLayout(){
		layoutPanel.setLayout(new FlowLayout());

		tagPanel.setLayout(new BoxLayout(tagPanel,BoxLayout.Y_AXIS));
		pathPanel.setLayout(new BoxLayout(pathPanel,BoxLayout.Y_AXIS));

		tagPanel.add(tagLabel);
		tagPanel.add(tagnameField);

		fieldPanel.setLayout(new BoxLayout(fieldPanel,BoxLayout.X_AXIS));
		pathField.setEditable(false);
		pathField.setBackground(Color.white);
		fieldPanel.add(pathField);
		pathButton.addActionListener(this);
		fieldPanel.add(pathButton);

		pathPanel.add(pathLabel);
		pathPanel.add(fieldPanel);

		layoutPanel.add(tagPanel);
		layoutPanel.add(pathPanel);

		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setDialogTitle("移動先フォルダ");
	}
	/**
	 * Unlike the add dialog, this reset does not touch the edit button's enabled state.
	 */
	private void setReSet(){
		tagnameField.setText("");
		pathField.setText("");
	}

	public EditTagFrame(String tagname,String pathname) {
	    super();
	    setTitle("タグ編集");
	    setModal(true);
	    setLayout(new BorderLayout());
	    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	    // Closing clears the fields and hides the dialog; DISPOSE_ON_CLOSE then also disposes it.
	    addWindowListener(new WindowAdapter() {
	        public void windowClosing(WindowEvent e) {
	        	setReSet();
	        	setVisible(false);
	        }
	    });
	    setSize(new Dimension(450, 110));
	    setResizable(false);
	    setLocationRelativeTo(null);
	    PanelLayout();
	    // Kept apart from tagnameField because the user can overwrite that field before pressing
	    // edit.
	    this.tagname = tagname;
	    tagnameField.setText(tagname);
	    pathField.setText(pathname);
	    add(layoutPanel,BorderLayout.CENTER);
	    // The edit button starts enabled, so an edit can be submitted with the pre-filled folder
	    // without browsing.
	    editButton.addActionListener(this);
	    add(editButton, BorderLayout.SOUTH);
	}

	public void actionPerformed(ActionEvent e){
		if(pathButton == e.getSource()){
			// Cancelling the chooser keeps the folder the dialog was opened with.
			if(fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION){
        		pathField.setText(fc.getSelectedFile().getPath());
        		editButton.setEnabled(true);
        	}

		}
		else if(editButton == e.getSource()){
			// Removal uses the captured name: opened as "work" and renamed to "job", "work" is
			// removed here and "job" is passed to EditMap.
			MainFrame.splitmap.remove(tagname);//編集前のタグを削除
			MainFrame.EditMap(tagnameField.getText(),pathField.getText());
			// The fields are cleared only after EditMap has read their text; reversing these steps
			// would pass empty strings.
			setReSet();
			setVisible(false);
		}
	}

}
