/*
 * Lets the user browse and manage files through a FileOperations backend picked in the constructor
 * from mode and MenuController.forceJsr75. Screens are LCDUI Lists and Forms whose commands all
 * come back to commandAction. The drive list opens a drive, directory lists go down or up through
 * the history stack, and file commands open forms. Commands that need a second step store a code
 * in pendingAction, which the later OK or paste command carries out using selectedName, copySource
 * and currentPath. Finished actions reset pendingAction and call refresh, which redraws the
 * current directory or, when history is empty, the drive list.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class FileBrowser implements CommandListener {
    private Image folderIcon;
    private Image fileIcon;
    private Image driveIcon;
    private Image backIcon;
    private Displayable lastList;
    public Displayable returnScreen;
    /**
     * Shown directory without the leading slash; entry names are joined straight onto it, so it
     * carries its own trailing slash, as the new-folder code adds. It is static, so it is shared
     * by every instance and reset by each constructor.
     */
    public static String currentPath;
    private Application manager;
    private FileManager siemensFileSystem;
    private FileHandler localFileSystem;
    private FileHandle driveFileSystem;
    public FileOperations fileSystem;
    /**
     * When true, download-here is not offered and cancel goes back to returnScreen instead of
     * calling openBrowser.
     */
    public boolean readOnly;
    private Form form;
    private TextField nameField;
    private String copySource;
    /**
     * Stack of visited directory paths with the drive first; empty while the drive list is shown.
     */
    public Vector history;
    private int mode;
    /**
     * What the next OK or paste completes: 0 nothing, 4 move, 5 copy, 6 delete, 7 new folder, 8
     * rename, 9 info.
     */
    private int pendingAction;

    private static final Command cancelCmd = new Command("Отмена", Command.BACK, 2);
    private static final Command selectCmd = new Command("Выбор", Command.OK, 1);
    private static final Command downloadHereCmd = new Command("Загрузить сюда", Command.SCREEN, 3);

    private static final Command moveCmd = new Command("Переместить", Command.SCREEN, 4);
    private static final Command copyCmd = new Command("Копировать", Command.SCREEN, 5);
    private static final Command pasteCmd = new Command("Вставить", Command.SCREEN, 3);
    private static final Command deleteCmd = new Command("Удалить", Command.SCREEN, 6);
    private static final Command newFolderCmd = new Command("Новая папка", Command.SCREEN, 7);
    private static final Command renameCmd = new Command("Переименовать", Command.SCREEN, 8);
    private static final Command infoCmd = new Command("Инфо", Command.SCREEN, 9);

    private static final Command okCmd = new Command("Ок", Command.SCREEN, 1);
    private static final Command cancelFormCmd = new Command("Отмена", Command.SCREEN, 2);

    /**
     * Entry highlighted in the last list; it keeps that value while a form is shown, so OK can act
     * on it.
     */
    private String selectedName;

    /**
     * forceJsr75 overrides mode and selects the FileHandle backend. If one icon fails to load, an
     * error is shown and that icon and any after it stay null.
     */
    public FileBrowser(Application app, int mode) {
        selectedName = "";
        history = new Vector();
        currentPath = null;
        this.manager = app;
        this.mode = mode;
        try {
            backIcon = Image.createImage("/back.png");
            this.fileIcon = Image.createImage("/file.png");
            this.driveIcon = Image.createImage("/drive.png");
            this.folderIcon = Image.createImage("/folder.png");
        } catch (IOException e) {
            this.manager.showMessage("Ошибка", "Не могу загрузить иконки");
        }
        if (MenuController.forceJsr75) {
            if (this.driveFileSystem == null) {
                this.driveFileSystem = new FileHandle(this);
            }
            this.fileSystem = this.driveFileSystem;
        } else {
            switch (mode) {
                case 1: {
                    if (localFileSystem == null) {
                        localFileSystem = new FileHandler(this);
                    }
                    fileSystem = localFileSystem;
                    break;
                }
                case 2: {
                    if (siemensFileSystem == null) {
                        siemensFileSystem = new FileManager(this);
                    }
                    fileSystem = siemensFileSystem;
                    break;
                }
                default: {
                    if (driveFileSystem == null) {
                        driveFileSystem = new FileHandle(this);
                    }
                    fileSystem = driveFileSystem;
                }
            }
        }
        pendingAction = 0;
        showDriveList();
    }

    public final void refresh() {
        if (!history.isEmpty()) {
            showDirectory();
        } else {
            showDriveList();
        }
    }

    public final void showDriveList() {
        final List vlist = new List("", Choice.IMPLICIT);
        vlist.setSelectCommand(selectCmd);
        vlist.addCommand(cancelCmd);
        removeCommands(vlist);
        vlist.setCommandListener(this);
        try {
            // On any failure an error message is shown, but the list, possibly empty, is still
            // displayed.
            final String[] driveArray = this.fileSystem.listRoots();
            for (int i = 0; i < driveArray.length; ++i) {
                vlist.append(driveArray[i], driveIcon);
            }
            vlist.setTitle("Диски");
        } catch (Exception e) {
            manager.showMessage("Ошибка", "Не могу прочитать список дисков");
        }
        this.manager.showScreen(vlist);
    }

    public final void openDrive(final List list) {
        // Picking a drive restarts history with the drive as its only entry.
        currentPath = list.getString(list.getSelectedIndex());
        this.history.removeAllElements();
        this.history.addElement(currentPath);
        showDirectory();
    }

    public final void showDirectory() {
        // Every backend path is formed as "/" + currentPath + name.
        fileSystem.setPath(new StringBuffer().append("/").append(currentPath).toString());
        final String[] dirContents = fileSystem.list();
        final List vlist = new List("", Choice.IMPLICIT);
        vlist.setSelectCommand(selectCmd);
        addCommands(vlist);
        vlist.addCommand(cancelCmd);
        vlist.setCommandListener(this);
        vlist.append("..", this.backIcon);
        // Folders are listed first, files are collected and appended after them
        final Vector fileList = new Vector(dirContents.length);
        for (int i = 0; i < dirContents.length; ++i) {
            // Each entry's path is set in turn to test isDirectory, so the backend is left
            // pointing at the last entry; later commands set their own path first.
            fileSystem.setPath(new StringBuffer().append("/").append(currentPath).append(dirContents[i]).toString());
            if (fileSystem.isDirectory()) {
                vlist.append(dirContents[i], this.folderIcon);
            } else {
                fileList.addElement(dirContents[i]);
            }
        }
        fileList.trimToSize();
        for (int i = 0; i < fileList.size(); ++i) {
            vlist.append((String) fileList.elementAt(i), this.fileIcon);
        }
        vlist.setTitle(currentPath);
        this.manager.showScreen(vlist);
    }

    private void goUp() {
        // Pops the directory being left and shows the one below it, so history a/, a/b/ returns to
        // a/; popping the last entry shows the drive list.
        this.history.removeElementAt(this.history.size() - 1);
        if (!this.history.isEmpty()) {
            currentPath = this.history.lastElement().toString();
            this.showDirectory();
        } else {
            this.showDriveList();
        }
    }

    public final void enterFolder() {
        this.history.addElement(currentPath);
        this.showDirectory();
    }

    private void addCommands(final List list) {
        // Paste is offered only while pendingAction is non-zero; commandAction also adds it
        // straight to the list after move or copy.
        if (!this.readOnly) {
            list.addCommand(downloadHereCmd);
        }
        list.addCommand(newFolderCmd);
        if (pendingAction != 0) {
            list.addCommand(pasteCmd);
        }
        list.addCommand(moveCmd);
        list.addCommand(copyCmd);
        list.addCommand(deleteCmd);
        list.addCommand(renameCmd);
        list.addCommand(infoCmd);
    }

    private void removeCommands(final List list) {
        if (!this.readOnly) {
            list.removeCommand(downloadHereCmd);
        }
        list.removeCommand(newFolderCmd);
        if (pendingAction != 0) {
            list.removeCommand(pasteCmd);
        }
        list.removeCommand(moveCmd);
        list.removeCommand(copyCmd);
        list.removeCommand(deleteCmd);
        list.removeCommand(renameCmd);
        list.removeCommand(infoCmd);
    }

    private void showNewFolderForm() {
        if (form != null) {
            form = null;
        }
        form = new Form("Новая папка");
        nameField = new TextField("Введите новое имя", "", 256, TextField.ANY);
        this.form.append(nameField);
        this.form.addCommand(okCmd);
        this.form.addCommand(cancelFormCmd);
        this.form.setCommandListener(this);
        this.manager.showScreen(this.form);
    }

    private void showRenameForm(final String name) {
        if (form != null) {
            form = null;
        }
        form = new Form("Переименовать");
        nameField = new TextField("Введите новое имя", name, 256, TextField.ANY);
        this.form.append(nameField);
        this.form.addCommand(okCmd);
        this.form.addCommand(cancelFormCmd);
        this.form.setCommandListener(this);
        this.manager.showScreen(this.form);
    }

    private void showDeleteConfirm(final String name) {
        if (this.form != null) {
            form = null;
        }
        form = new Form("Вы уверены?");
        this.form.append(new StringItem("Удалить? ", name));
        this.form.addCommand(okCmd);
        this.form.addCommand(cancelFormCmd);
        this.form.setCommandListener(this);
        this.manager.showScreen(this.form);
    }

    /**
     * Reports on whatever path the caller left in the backend, with substring(1) dropping the
     * leading slash. Free and total space are whole kilobytes, so 1500000 bytes shows 1464 Кб.
     */
    private void showInfo(final boolean isFile) {
        if (form != null) {
            form = null;
        }
        form = new Form("Инфо");
        this.form.append(new StringItem("Имя: ", fileSystem.getPath().substring(1)));
        if (isFile) {
            this.form.append(new StringItem("Размер: ", new StringBuffer().append(fileSystem.getFileSize()).append(" байт").toString()));
        } else {
            this.form.append(new StringItem("Размер: ", new StringBuffer().append(fileSystem.getDirectorySize(true)).append(" байт").toString()));
        }
        this.form.append(new StringItem("Дата изменения: ", this.manager.formatDate(fileSystem.getLastModified())));
        this.form.append(new StringItem("Свободно на диске: ", new StringBuffer().append(fileSystem.getAvailableSize() / 1024L).append(" Кб").toString()));
        this.form.append(new StringItem("Ёмкость диска: ", new StringBuffer().append(fileSystem.getTotalSize() / 1024L).append(" Кб").toString()));
        this.form.addCommand(okCmd);
        this.form.setCommandListener(this);
        this.manager.showScreen(this.form);
    }

    public final void showAlert(final String text) {
        final Alert alert = new Alert("Инфо", text, null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        this.manager.showScreen(alert);
    }

    public final void commandAction(final Command command, final Displayable displayable) {
        List list = null;
        // selectedName and lastList are updated only when the command comes from a List, so OK on
        // a form still sees the list that opened it; no selection gives an empty name.
        if (displayable instanceof List) {
            list = (List)displayable;
            lastList = list;
            this.selectedName = list.getSelectedIndex() < 0 ? "" : list.getString(list.getSelectedIndex());
        }
        if (command == selectCmd) {
            // An empty history means the drive list is on screen.
            if (this.history.size() == 0) {
                if (list.size() > 0) {
                    this.openDrive(list);
                }
                return;
            }
            if (this.selectedName.equals("..")) {
                this.goUp();
                return;
            }
            // Selecting a folder goes into it; selecting a file only resets the backend path to
            // the directory.
            fileSystem.setPath(new StringBuffer().append("/").append(currentPath).append(this.selectedName).toString());
            if (fileSystem.isDirectory()) {
                currentPath = new StringBuffer().append(currentPath).append(this.selectedName).toString();
                this.enterFolder();
            } else {
                fileSystem.setPath(new StringBuffer().append("/").append(currentPath).toString());
            }
        } else if (command == cancelCmd) {
            if (!this.readOnly) {
                this.manager.openBrowser(null);
            } else {
                this.manager.showScreen(this.returnScreen);
            }
        } else if (command == downloadHereCmd) {
            this.manager.openBrowser(currentPath);
        } else if (command == newFolderCmd) {
            pendingAction = 7;
            this.showNewFolderForm();
        } else if (command == renameCmd) {
            pendingAction = 8;
            this.showRenameForm(this.selectedName);
        } else if (command == deleteCmd) {
            pendingAction = 6;
            this.showDeleteConfirm(this.selectedName);
        } else if (command == moveCmd) {
            // Names ending in a slash are folders, and move ignores them.
            if (this.selectedName.endsWith("/")) {
                return;
            }
            pendingAction = 4;
            this.showAlert("Выберите папку назначения и нажмите 'Вставить'");
            // The absolute source path is remembered and paste is added to this list, so the user
            // can go to the target folder before pasting.
            copySource = new StringBuffer().append("/").append(currentPath).append(this.selectedName).toString();
            list.addCommand(pasteCmd);
        } else if (command == copyCmd) {
            pendingAction = 5;
            this.showAlert("Выберите папку назначения и нажмите 'Вставить'");
            copySource = new StringBuffer().append("/").append(currentPath).append(this.selectedName).toString();
            list.addCommand(pasteCmd);
        } else if (command == pasteCmd) {
            if (pendingAction == 5) {
                // The target is the current directory plus the source's file name; a false result
                // from the backend is reported. Either way the pending action is cleared, paste is
                // removed and the view is refreshed.
                if (!fileSystem.copyFile(copySource, new StringBuffer().append("/").append(currentPath).append(FileHandler.getFileName(copySource)).toString())) {
                    this.manager.showMessage("Ошибка", "Ошибка при копировании");
                }
            } else if (pendingAction == 4 && !fileSystem.moveFile(copySource, new StringBuffer().append("/").append(currentPath).append(FileHandler.getFileName(copySource)).toString())) {
                this.manager.showMessage("Ошибка", "Ошибка при перемещении");
            }
            pendingAction = 0;
            list.removeCommand(pasteCmd);
            this.refresh();
        } else if (command == infoCmd) {
            pendingAction = 9;
            // Info on ".." describes the current directory itself.
            if (this.selectedName.equals("..")) {
                fileSystem.setPath(new StringBuffer().append("/").append(currentPath).toString());
            } else {
                fileSystem.setPath(new StringBuffer().append("/").append(currentPath).append(this.selectedName).toString());
            }
            if (fileSystem.isDirectory()) {
                this.showInfo(false);
            } else {
                this.showInfo(true);
            }
        } else if (command == okCmd) {
            switch (pendingAction) {
                case 7: {
                    // The new name gets a trailing slash. On success currentPath moves into the
                    // folder and it is pushed on history, so the refresh below opens it; for
                    // example, currentPath a/ and name b create /a/b/ and make a/b/ current.
                    final String newPath = new StringBuffer().append(nameField.getString()).append("/").toString();
                    fileSystem.setPath(new StringBuffer().append("/").append(currentPath).append(newPath).toString());
                    if (fileSystem.createDirectory()) {
                        currentPath = new StringBuffer().append(currentPath).append(newPath).toString();
                        this.history.addElement(currentPath);
                    }
                    break;
                }
                case 8: {
                    // Mode 1 expects a full path as the new name, the others a bare name
                    final String newName;
                    if (mode == 1) {
                        newName = new StringBuffer().append("/").append(currentPath).append(nameField.getString()).toString();
                    } else {
                        newName = nameField.getString();
                    }
                    // The backend path must point at the old entry before rename is called.
                    fileSystem.setPath(new StringBuffer().append("/").append(currentPath).append(this.selectedName).toString());
                    fileSystem.rename(newName);
                    break;
                }
                case 6: {
                    fileSystem.setPath(new StringBuffer().append("/").append(currentPath).append(this.selectedName).toString());
                    fileSystem.delete();
                    break;
                }
                case 9: {
                    // Closing the info form just returns to the last list, skipping the refresh.
                    pendingAction = 0;
                    this.manager.showScreen(lastList);
                    return;
                }
            }
            pendingAction = 0;
            this.refresh();
        } else if (command == cancelFormCmd) {
            // Returns to the list without touching the backend.
            this.manager.showScreen(lastList);
        }
    }
}
