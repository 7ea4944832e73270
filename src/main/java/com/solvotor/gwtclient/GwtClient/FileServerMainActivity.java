/*
 * Browses folders on a remote file server over a DeskSocket and lets the user rename, delete,
 * download, send or create entries in a list. Every server request goes through startTh, which
 * uses the shared check flag as a one-at-a-time gate, records the action in columnNum and the row
 * in place, and runs MyThread on a new thread. MyThread posts the reply to mHandler under the same
 * action code, and mHandler updates getinfos and the list, then reopens check. The location is
 * root (empty on the top-level list) plus rootname, a backslash-joined path below it, with pri set
 * per folder. The inner Adapter draws rows and per-mode buttons from its status and tracks one
 * download row's progress bar.
 */
package com.solvotor.gwtclient.GwtClient;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solvotor.gwtclient.R;
import com.solvotor.gwtclient.db.ServerDao;
import com.solvotor.gwtclient.util.ByteUtil;
import com.solvotor.gwtclient.util.DeskSocket;
import com.solvotor.gwtclient.util.DialogUtil;
import com.solvotor.gwtclient.util.FileUtil;
import com.solvotor.gwtclient.utils.MainTopRightDialog;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 文件菜单
 * 
 */
public class FileServerMainActivity extends Activity {

    /** 显示文件 **/
    public ListView listView;

    /**
     * Static, so one value is shared by every instance of this activity in the process.
     */
    public static boolean checkRoot = true;

    /** 标题 **/
    public TextView textView;
    /** 标题右边按钮 **/
    public Button more;
    /** 标题左边按钮 **/
    public Button back;
    /** 操作码 **/
    public int columnNum;

    /**
     * Kept whole so the same intent, with its extras, is reused when switching to
     * PhotoAlbumActivity, FileCilentMainActivity or FileMainActivity.
     */
    public Intent appIntent;

    /**
     * root is the chosen top-level entry and is empty on the top-level list; rootname is the
     * backslash-joined path below root, empty at root itself; pri is "1" for a folder that
     * ifPrivateDir accepts and "0" otherwise; newname is the name the next request acts on.
     */
    String rootname, newname, root, pri, oldrootname, userId, ip;

    /**
     * Passed as the last argument of sendFile.
     */
    String newuser = "";

    /**
     * Local target of the current download, built in startTh. The cancel paths delete the file at
     * this path with delSDFile, and it is reset to empty when the target falls outside its folder.
     */
    String savepath = "";

    /**
     * Defaults to 0 when the launch intent has no port extra.
     */
    int port;

    /**
     * Created in onCreate after startTh(0, 0) has begun. The list reply reaches mHandler through
     * the main looper, so it is handled only after onCreate returns and this field is set.
     */
    public Adapter listAdapter = null;

    /** 文件集合 **/
    public ArrayList<Map<String, String>> getinfos = new ArrayList<Map<String, String>>();

    public FileUtil fileUtil;

    /**
     * One DeskSocket serves every request; each MyThread run calls setConnection on it before its
     * request.
     */
    public DeskSocket ds;

    ServerDao serverDao = null;

    /**
     * Row index the current request or mode refers to. mHandler cases 2 and 5 use it to find the
     * row to remove or mark, and changeStatus(5) writes newname into the row at this index.
     */
    public int place;

    public Handler proHandler = new Handler();

    /**
     * Progress value shared with the Adapter: listHandler case 0 raises it by 5 up to 100, while
     * setProPlanBig sets it from a download's progress and listHandler case 1 compares it with
     * sumSize.
     */
    public int prostatus = 0;

    /** 下载标记 **/
    public boolean downFlag = true, planInfoFlag = true;

    /** 操作标记 **/
    boolean check = true, cancel = true;

    /**
     * Set when Back's save prompt has folders to send: the last create reply goes up a level.
     */
    boolean saveUp = false;

    /**
     * Reads the connection and location extras, starts listing the current location, then wires
     * the title buttons and the list. The column values used throughout are the MyThread action
     * codes: 0 list, 1 rename, 2 delete, 3 download, 4 send, 5 create folder.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.file_server_main);

        // ip, port and userId stay fixed for the life of the screen, while root, rootname, pri and
        // newname change as the user moves and acts.
        appIntent = getIntent();

        ip = appIntent.getStringExtra("ip");
        port = appIntent.getIntExtra("port", 0);
        userId = appIntent.getStringExtra("userId");
        pri = appIntent.getStringExtra("pri");
        rootname = appIntent.getStringExtra("rootname");
        root = appIntent.getStringExtra("root");
        newname = appIntent.getStringExtra("newname");

        fileUtil = new FileUtil(this);

        // ds must exist before the first startTh, because the worker thread uses it as soon as it
        // starts.
        ds = new DeskSocket(ip, port, this);

        serverDao = new ServerDao(this.getApplicationContext());

        // 列出当前目录
        startTh(0, 0);

        listView = (ListView) findViewById(R.id.fileserverlist);

        more = (Button) this.findViewById(R.id.file_server_main_more);
        back = (Button) this.findViewById(R.id.file_server_main_back);

        textView = (TextView) findViewById(R.id.file_server_main_title);

        // With no root the screen shows the top-level list, where neither the options menu nor
        // Back applies. mHandler shows both buttons again once a listing arrives while a root is
        // set.
        if (ByteUtil.emptyStr(root)) {
            more.setVisibility(View.GONE);
            back.setVisibility(View.GONE);
        }

        textView.setText("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u0431\ufffd");

        // 标题右边按钮：打开选项菜单或取消当前操作
        more.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // cancel true means no mode is active, so the button opens MainTopRightDialog with
                // request code 2 and flag 0, and onActivityResult reads its status. With cancel
                // false the button ends the current mode instead.
                if (cancel) {
                    Intent intent = new Intent(FileServerMainActivity.this, MainTopRightDialog.class);
                    intent.putExtra("flag", 0);
                    startActivityForResult(intent, 2);
                } else {
                    // Reset first so the next press opens the menu again, unless the download
                    // prompt's No sets it back to false.
                    cancel = true;

                    // In create-folder mode, rows still marked "0" are counted, and if any exist
                    // the user chooses to save or drop them. With none, nothing else happens here:
                    // the else branch of the download test below ends the mode, and it also runs
                    // at once when a dialog is shown.
                    if (columnNum == 5) {
                        // The button's window is used, as no view may hold the focus by now.
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                        int unsaved = 0;
                        for (int i = 0; i < getinfos.size(); i++) {
                            if (getinfos.get(i).get("auth").equals("0")) {
                                unsaved++;
                            }
                        }
                        if (unsaved > 0) {
                            DialogUtil.showYesNoPrompt(FileServerMainActivity.this, getResources().getString(R.string.prompt), getResources()
                                    .getString(R.string.file_server_prompt_save), getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Rows marked "0" are first marked "1" under their typed name
                                    // and queued with "save". Then the first queued row is sent as a
                                    // create-folder request; mHandler sends the next on each reply.
                                    for (int i = 0; i < getinfos.size(); i++) {

                                        if (getinfos.get(i).get("auth").equals("0")) {
                                            // Each such row gets place and newname set so that
                                            // changeStatus(5) writes its typed name and marks it
                                            // "1"; the "save" key then queues it. Example: with
                                            // rows 2 and 4 unsaved, place becomes 2 and then 4,
                                            // and both rows end with auth "1" and a save key.
                                            place = i;
                                            newname = getinfos.get(i).get("name");
                                            listAdapter.changeStatus(5);
                                            getinfos.get(i).put("save", "1");
                                        }
                                    }
                                    // Only the first queued row is sent here. startTh(5, i) sets
                                    // place to i, so mHandler case 5 removes the save key from the
                                    // row that was answered.
                                    for (int i = 0; i < getinfos.size(); i++) {
                                        if (getinfos.get(i).containsKey("save")) {
                                            newname = getinfos.get(i).get("name");
                                            startTh(5, i);
                                            break;
                                        }
                                    }

                                }
                            }, getResources().getString(R.string.no), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // No discards the typed rows by listing the folder again from
                                    // the server, since those rows exist only in getinfos.
                                    columnNum = 0;
                                    place = 0;
                                    listAdapter.changeStatus(0);
                                    more.setText("\ufffd\ufffd\ufffd\ufffd");
                                    startTh(0, 0);
                                }
                            });
                        }
                    }

                    // In download mode with no row tracked the mode just ends; otherwise the user
                    // is asked to confirm stopping the transfer.
                    if (columnNum == 3) {
                        if (listAdapter.downListEmpty()) {
                            columnNum = 0;
                            place = 0;
                            listAdapter.changeStatus(0);
                            more.setText("\ufffd\ufffd\ufffd\ufffd");
                        } else {
                            DialogUtil.showYesNoPrompt(FileServerMainActivity.this, getResources().getString(R.string.prompt), ("\u0221\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd"), getResources()
                                    .getString(R.string.yes), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Stopping tells ds to stop, clears downFlag so MyThread posts
                                    // code 6 instead of a result, drops the socket and deletes the
                                    // partial file at savepath. Clearing planInfoFlag makes the
                                    // next progress update post listHandler code 2, which empties
                                    // downList.
                                    ds.setDownFlag(false);
                                    downFlag = false;
                                    ds.disconnect();
                                    fileUtil.delSDFile(savepath);
                                    columnNum = 0;
                                    place = 0;
                                    planInfoFlag = false;
                                    listAdapter.changeStatus(0);
                                    more.setText("\ufffd\ufffd\ufffd\ufffd");
                                }
                            }, getResources().getString(R.string.no), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Keeping cancel false leaves the button acting as the cancel
                                    // control while the download goes on.
                                    cancel = false;
                                }
                            });
                        }

                    } else {
                        columnNum = 0;
                        place = 0;
                        listAdapter.changeStatus(0);
                        more.setText("\ufffd\ufffd\ufffd\ufffd");
                    }
                }
            }

        });

        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Back trims one backslash level: "a\b\c" becomes "a\b", and "a" becomes "". With
                // rootname already empty, it leaves the root and returns to the top-level list.
                // Like a row tap, it is ignored while a request is pending.
                if (check && root != null && !"".equals(root)) {
                    if ("".equals(rootname)) {
                        root = "";
                        more.setVisibility(View.GONE);
                        back.setVisibility(View.GONE);
                    } else {
                        if (rootname.lastIndexOf("\\") == -1) {
                            rootname = "";
                        } else {
                            rootname = rootname.substring(0, rootname.lastIndexOf("\\"));
                        }
                    }
                    // Either way the new location is listed; check was tested true above, so
                    // startTh will run.
                    startTh(0, 0);
                }
            }
        });
        listView.setBackgroundColor(Color.WHITE);
        // A transparent cache hint keeps the white background visible while the list scrolls.
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setDivider(null);
        // The adapter shares the ArrayList held in getinfos; when mHandler replaces getinfos it
        // hands the new list over through setData.
        listAdapter = new Adapter(this, getinfos);
        listView.setAdapter(listAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View v, final int position, long id) {

                // With a mode active, a tap in create-folder mode first offers to save typed rows
                // and then leaves the mode straight away, whatever the dialog answer turns out to
                // be.
                if (cancel == false) {
                    if (columnNum == 5) {
                        int unsaved = 0;
                        for (int i = 0; i < getinfos.size(); i++) {
                            if (getinfos.get(i).get("auth").equals("0")) {
                                unsaved++;
                            }
                        }
                        if (unsaved > 0) {
                            DialogUtil.showYesNoPrompt(FileServerMainActivity.this, getResources().getString(R.string.prompt), getResources()
                                    .getString(R.string.file_server_prompt_save), getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    for (int i = 0; i < getinfos.size(); i++) {
                                        if (getinfos.get(i).get("auth").equals("0")) {
                                            place = i;
                                            newname = getinfos.get(i).get("name");
                                            listAdapter.changeStatus(5);
                                            getinfos.get(i).put("save", "1");
                                        }
                                    }
                                    for (int i = 0; i < getinfos.size(); i++) {
                                        if (getinfos.get(i).containsKey("save")) {
                                            newname = getinfos.get(i).get("name");
                                            startTh(5, i);
                                            break;
                                        }
                                    }
                                }
                            }, getResources().getString(R.string.no), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    columnNum = 0;
                                    place = 0;
                                    listAdapter.changeStatus(0);
                                    more.setText("\ufffd\ufffd\ufffd\ufffd");
                                    startTh(0, 0);
                                }
                            });
                        }
                        // These resets run before the dialog is answered; if Yes is chosen, its
                        // handler calls changeStatus(5) again for each queued row.
                        cancel = true;
                        columnNum = 0;
                        place = 0;
                        listAdapter.changeStatus(0);
                        more.setText("\ufffd\ufffd\ufffd\ufffd");
                    }
                }

                // A tap in download mode opens no row: it either ends the mode or asks to stop the
                // running download.
                if (columnNum == 3) {
                    if (listAdapter.downListEmpty()) {
                        columnNum = 0;
                        place = 0;
                        listAdapter.changeStatus(0);
                        more.setText("\ufffd\ufffd\ufffd\ufffd");
                    } else {
                        DialogUtil.showYesNoPrompt(FileServerMainActivity.this, getResources().getString(R.string.prompt), ("\u0221\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd"), getResources()
                                .getString(R.string.yes), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ds.setDownFlag(false);
                                downFlag = false;
                                ds.disconnect();
                                fileUtil.delSDFile(savepath);
                                columnNum = 0;
                                place = 0;
                                planInfoFlag = false;
                                listAdapter.changeStatus(0);
                                // Unlike the title button's version, this Yes handler also forgets
                                // the tracked row at once.
                                listAdapter.clearDown();
                                more.setText("\ufffd\ufffd\ufffd\ufffd");
                            }
                        }, getResources().getString(R.string.no), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                cancel = false;
                            }
                        });
                    }
                } else {
                    // Without a root, tapping a folder row (as ifDir judges its auth) makes that
                    // folder the root; file rows do nothing.
                    if (ByteUtil.emptyStr(root)) {
                        if (check) {
                            if (ByteUtil.ifDir(ByteUtil.replenishStr(getinfos.get(position).get("auth")))) {
                                root = getinfos.get(position).get("name");

                                // pri follows the folder just entered and is sent with every later
                                // request for this location.
                                if (ByteUtil.ifPrivateDir(ByteUtil.replenishStr(getinfos.get(position).get("auth")))) {
                                    pri = "1";
                                } else {
                                    pri = "0";
                                }
                                startTh(0, 0);
                            }
                        }
                    } else {
                        // Inside a root, a folder tap appends its name to rootname with a
                        // backslash: rootname "a" and folder "b" give "a\b"; an empty rootname
                        // gives just "b".
                        if (ByteUtil.ifDir(ByteUtil.replenishStr(getinfos.get(position).get("auth")))) {
                            if (check) {
                                if (ByteUtil.emptyStr(rootname)) {
                                    rootname = getinfos.get(position).get("name");
                                } else {
                                    rootname = rootname + "\\" + getinfos.get(position).get("name");
                                }
                                if (ByteUtil.ifPrivateDir(ByteUtil.replenishStr(getinfos.get(position).get("auth")))) {
                                    pri = "1";
                                } else {
                                    pri = "0";
                                }
                                startTh(0, 0);
                            }
                        }
                    }
                }
            }
        });

    }

    /**
     * Appends a placeholder row with auth "0", which marks a folder not yet created on the server,
     * switches to create-folder mode with place pointing at it, and scrolls to it. Rebinding the
     * adapter lets getView show its edit box and save button and focus it.
     */
    public void newListData() {
        Map<String, String> mapnew = new HashMap<String, String>();
        mapnew.put("name", "\ufffd\u00bd\ufffd\ufffd\u013c\ufffd\ufffd\ufffd");
        mapnew.put("size", "0");
        mapnew.put("time", "0");
        mapnew.put("auth", "0");
        ArrayList<Map<String, String>> newlist = new ArrayList<Map<String, String>>();
        newlist.add(mapnew);
        getinfos.addAll(getinfos.size(), newlist);
        getinfos.trimToSize();
        columnNum = 5;
        place = getinfos.size() - 1;
        // setData also zeroes txtNum, which getView counts up again as it binds file rows.
        listAdapter.setData(getinfos);
        listView.setAdapter(listAdapter);
        listView.setSelection(getinfos.size() - 1);
    }

    /** 启动线程 **/
    public void startTh(int action, int index) {
        // Runs only while no request is pending; a call made while check is false is dropped, not
        // queued.
        if (check) {
            check = false;

            // Actions 0 and 5 keep the newname already set, the listing needing none and create
            // folder using the typed name; every other action takes the name of the row at index,
            // which the download path below depends on.
            if (!(action == 0) && !(action == 5)) {
                newname = getinfos.get(index).get("name");
            }
            if (action == 3) {

                // With an SD path both target folders are created first. Without one, savepath
                // keeps its earlier value and the download still starts.
                if (!ByteUtil.emptyStr(fileUtil.getSDPath())) {
                    fileUtil.creatSDDir(fileUtil.getSDPath() + "//realimg");
                    fileUtil.creatSDDir(fileUtil.getSDPath() + "//realtxt");
                    String saveDir;
                    // The part after the first dot picks the folder. "cat.JPG" goes to realimg,
                    // while "notes.txt", "notes." and "README" go to realtxt. For "a.b.jpg" the
                    // checked part is "b", so it goes to realtxt.
                    if (newname.indexOf(".") != -1) {
                        if (newname.split("\\.", -1)[1].toUpperCase().equals("BMP") || newname.split("\\.", -1)[1].toUpperCase().equals("GIF")
                                || newname.split("\\.", -1)[1].toUpperCase().equals("JPG") || newname.split("\\.", -1)[1].toUpperCase().equals("JPEG")) {
                            saveDir = fileUtil.getSDPath() + "//realimg";
                            savepath = saveDir + "//" + newname;
                        } else {
                            saveDir = fileUtil.getSDPath() + "//realtxt";
                            savepath = saveDir + "//" + newname;

                        }
                    } else {
                        saveDir = fileUtil.getSDPath() + "//realtxt";
                        savepath = saveDir + "//" + newname;
                    }
                    // The canonical target must lie under the chosen folder. A name such as "../x"
                    // resolves to the folder's parent, so the download is refused, the tracked row
                    // dropped and check reopened, since no thread will answer.
                    if (!insideDir(saveDir, savepath)) {
                        savepath = "";
                        listAdapter.clearDown();
                        check = true;
                        Toast.makeText(FileServerMainActivity.this, "\ufffd\ufffd\ufffd\ufffd\u02a7\ufffd\ufffd", Toast.LENGTH_LONG).show();
                        return;
                    }

                } else {
                    if (newname.indexOf(".") != -1) {
                        if (newname.split("\\.", -1)[1].toUpperCase().equals("BMP") || newname.split("\\.", -1)[1].toUpperCase().equals("GIF")
                                || newname.split("\\.", -1)[1].toUpperCase().equals("JPG") || newname.split("\\.", -1)[1].toUpperCase().equals("JPEG")) {

                        } else {

                        }
                    } else {

                    }
                }
            }
            // columnNum and place are set only when a thread really starts, so mHandler reads the
            // row this request was for.
            columnNum = action;
            place = index;
            // Each request runs on a fresh thread; check stays false until mHandler handles its
            // reply.
            new Thread(new MyThread(action)).start();
        }

    }

    /**
     * Compares canonical paths, appending a separator to the base so that a sibling such as
     * ".../realimg2/x" does not pass as inside ".../realimg". An IOException while resolving
     * counts as outside.
     */
    private boolean insideDir(String dir, String path) {
        try {
            String base = new File(dir).getCanonicalPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * For request 2, any OK result first turns the title button into the cancel control; the
     * status extra then picks the mode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == RESULT_OK) {
            if (requestCode == 2) {
                cancel = false;
                more.setText("\ufffd\ufffd\ufffd");
                // A missing status extra reads as 0, which reaches changeStatus(0) through the
                // last branch when a root is set, leaving cancel false.
                int num = data.getIntExtra("status", 0);
                // 0:取消 1:重命名 2:删除 3:下载 4:发送 5:新建文件夹 -1:相册
                if (num == -1 || num == 5 || num == 3) {
                    if (num == 3) {
                        // Download needs a file row: txtNum counts file-row binds since the last
                        // setData, so it is nonzero once any file row has been drawn.
                        if (listAdapter.getTxtNum() == 0) {
                            more.setText("\ufffd\ufffd\ufffd\ufffd");
                            cancel = true;
                            Toast.makeText(FileServerMainActivity.this, "\ufffd\u07bf\u0272\ufffd\ufffd\ufffd\ufffd\ufffd", Toast.LENGTH_LONG).show();
                        } else {
                            // downStatus(3) shows the download button on file rows; columnNum
                            // becomes 3 only when a download is actually started through startTh.
                            listAdapter.downStatus(3);
                        }
                    } else if (num == -1) {

                        // The album needs a root to work in; without one only a toast is shown.
                        if (ByteUtil.emptyStr(root)) {
                            Toast.makeText(FileServerMainActivity.this, "\ufffd\u07bf\u0272\ufffd\ufffd\ufffd\ufffd\ufffd", Toast.LENGTH_LONG).show();
                        } else {
                            // The launch intent is reused with the current location written into
                            // it, and this activity finishes so the album screen replaces it.
                            Intent intent = appIntent;
                            intent.setClass(FileServerMainActivity.this, PhotoAlbumActivity.class);

                            intent.putExtra("port", port);
                            intent.putExtra("ip", ip);
                            intent.putExtra("userId", userId);
                            intent.putExtra("root", root);
                            intent.putExtra("rootname", rootname);
                            intent.putExtra("newname", newname);
                            intent.putExtra("pri", pri);
                            intent.putExtra("clientFlag", 0);

                            finish();
                            startActivity(intent);
                        }
                        more.setText("\ufffd\ufffd\ufffd\ufffd");
                        cancel = true;
                    } else {
                        newListData();
                    }
                } else {
                    // Rename, delete and send work only inside a root; changeStatus(num) then
                    // shows the matching button on each row.
                    if (ByteUtil.emptyStr(root)) {
                        more.setText("\ufffd\ufffd\ufffd\ufffd");
                        cancel = true;
                        Toast.makeText(FileServerMainActivity.this, "\ufffd\u07bf\u0272\ufffd\ufffd\ufffd\ufffd\ufffd", Toast.LENGTH_LONG).show();
                    } else {
                        listAdapter.changeStatus(num);
                    }
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Binds the shared row list to item views and keeps the per-row mode in status plus the
     * download view state: down, downList, sumSize, sumBytes. Its listHandler draws the tracked
     * row's progress on the main thread.
     */
    public class Adapter extends BaseAdapter {

        /** 显示集合 **/
        private info info;
        private ArrayList<Map<String, String>> cArrayList = null;

        private LayoutInflater inflater;

        /**
         * Each entry maps "info" to the views of the row being downloaded. Only setPlan adds, and
         * only into an empty list, so it holds at most one row.
         */
        private ArrayList<Map<String, ViewWwapper>> downList = new ArrayList<Map<String, ViewWwapper>>();

        /**
         * Set by downStatus(3) and cleared by changeStatus; while set, getView shows the download
         * button on every file row.
         */
        private boolean down = false;

        private boolean planFlag = true;

        public Adapter(Context context) {
            inflater = LayoutInflater.from(context);

        }

        public Adapter(Context context, ArrayList<Map<String, String>> arrayList) {
            cArrayList = arrayList;
            inflater = LayoutInflater.from(context);
        }

        /**
         * Counts file rows as getView binds them, reset by setData. A row bound again while
         * scrolling is counted again, so callers use it only as a zero or nonzero test.
         */
        public int txtNum = 0;

        public int getTxtNum() {
            return txtNum;
        }

        public void setTxtNum(int txtNum) {
            this.txtNum = txtNum;
        }

        @Override
        public int getCount() {
            return cArrayList.size();
        }

        public void downStatus(int num) {

            if (num == 3) {
                down = true;
            } else {
                down = false;
            }
            this.notifyDataSetChanged();
        }

        /**
         * Returns true when no download row is tracked; the Back key, the title button and row
         * taps use it to tell whether download mode has anything to stop.
         */
        public boolean downListEmpty() {
            if (downList != null && downList.size() > 0) {
                return false;
            } else {
                return true;
            }
        }

        /**
         * Sets the per-row mode for getView and hides download buttons. For 5 it also commits the
         * row at place, marking it "1" and naming it newname, so place and newname must be set
         * before the call.
         */
        public void changeStatus(int num) {
            status = num;
            down = false;
            if (num == 5) {
                cArrayList.get(place).put("auth", "1");
                cArrayList.get(place).put("name", newname);
            }
            this.notifyDataSetChanged();
        }

        public void deleteData(int num, int position) {
            status = num;
            cArrayList.remove(position);
            this.notifyDataSetChanged();
        }

        /**
         * Per-row mode read by getView: 1 rename, 2 delete, 3 download, 4 send; any other value
         * uses the auth-based default layout.
         */
        int status = 0;

        @Override
        public Object getItem(int position) {
            return cArrayList.get(position);
        }

        /** 设置文件传输详细信息进度条状态 **/
        public void setPlan(ViewWwapper cViewWwapper, int size, int flag) {

            // With a row given, its bar gets a 0 to 100 range, and if no row is tracked and flag
            // is 0 the row becomes the tracked download; if one is tracked already a toast is
            // shown instead. With null it starts the stepped loop of setProPlan.
            if (cViewWwapper != null) {
                cViewWwapper.getLoad().setMax(100);

                if (downList.size() > 0) {
                    Toast.makeText(FileServerMainActivity.this, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd", Toast.LENGTH_LONG).show();
                } else {
                    if (downList.size() == 1) {
                        newname = cViewWwapper.getTextViewName().getText().toString();
                    } else {
                        newname = cViewWwapper.getTextViewName().getText().toString();
                        if (flag == 0) {
                            Map<String, ViewWwapper> map = new HashMap<String, ViewWwapper>();
                            map.put("info", cViewWwapper);
                            downList.add(map);
                            downList.trimToSize();
                        }

                    }
                }
            } else {
                planFlag = false;
                setProPlan();
            }
        }

        /**
         * Pushes prostatus to the tracked bar and posts code 0; listHandler adds 5 and calls back
         * here until 100, then calls successInfo. Example: from 0 the bar takes 20 steps of 5. A
         * tracked row must exist.
         */
        public void setProPlan() {
            downList.get(0).get("info").getLoad().setProgress(prostatus);
            Message msg = new Message();
            msg.what = 0;
            listHandler.sendMessage(msg);
        }

        /**
         * Scales the bar to the byte total: above 4096 bytes each unit is 4096 bytes, otherwise
         * one byte. Example: 10,000,000 bytes give a max and sumSize of 2441; sumBytes keeps the
         * raw total for the size label.
         */
        public void setPlanBig(long numSum) {
            if (numSum > 4096) {
                downList.get(0).get("info").getLoad().setMax((int) (numSum / 4096));
                sumSize = (int) (numSum / 4096);
            } else {
                downList.get(0).get("info").getLoad().setMax((int) numSum);
                sumSize = (int) numSum;
            }
            sumBytes = numSum;
        }

        /**
         * Stores the progress and posts code 1 for drawing; after a cancel has cleared
         * planInfoFlag it posts code 2 instead. Only the handler touches views, so this can be
         * called from a worker thread.
         */
        public void setProPlanBig(final int progress, final String planText) {
            if (planInfoFlag) {
                prostatus = progress;
                Message msg = new Message();
                msg.what = 1;
                msg.obj = planText;
                listHandler.sendMessage(msg);
            } else {
                Message msg = new Message();
                msg.what = 2;
                listHandler.sendMessage(msg);
            }
        }

        /**
         * Created with the adapter on the main thread, so every case runs there and may change
         * views.
         */
        Handler listHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                double f;
                DecimalFormat df;
                String result;
                switch (msg.what) {
                    case 0:
                        if (prostatus < 100) {
                            prostatus += 5;

                            setProPlan();
                        } else {
                            planFlag = true;
                            prostatus = 0;
                            successInfo();
                        }
                        break;
                    case 1:
                        // While prostatus is below sumSize, case 1 draws the total and the
                        // progress; reaching sumSize marks completion. The total shows in Gb above
                        // 1024 MB, in Kb below 1 MB, else in Mb, with two decimals: 5,242,880
                        // bytes give "\5.00Mb", and 524,288 bytes give "\512.00Kb".
                        if (prostatus < sumSize) {
                            f = sumBytes / 1024.0 / 1024.0;
                            df = new DecimalFormat("0.00");
                            if (f > 1024) {
                                f = sumBytes / 1024.0 / 1024.0 / 1024.0;
                                result = df.format(f);
                                downList.get(0).get("info").getdown_sum().setText("\\" + result + "Gb");
                            } else if (f < 1) {
                                f = sumBytes / 1024.0;
                                result = df.format(f);
                                downList.get(0).get("info").getdown_sum().setText("\\" + result + "Kb");
                            } else {
                                result = df.format(f);
                                downList.get(0).get("info").getdown_sum().setText("\\" + result + "Mb");
                            }

                            downList.get(0).get("info").getLoad().setProgress(prostatus);
                            downList.get(0).get("info").getdown_plan().setText(String.valueOf(msg.obj));
                        } else {
                            planFlag = true;
                            prostatus = 0;
                            successInfo();
                        }
                        break;
                    case 2:
                        // Case 2 re-arms planInfoFlag for the next download and forgets the
                        // tracked row.
                        planInfoFlag = true;
                        if (downList != null && downList.size() > 0) {
                            downList.clear();
                        }
                        break;
                }
            }

        };

        /**
         * Bar maximum set by setPlanBig, in 4096-byte units for totals above 4096 bytes.
         */
        public int sumSize = 0;

        public long sumBytes = 0;

        public void clearDown() {
            if (downList != null && downList.size() > 0) {
                downList.clear();
            }
        }

        /**
         * Writes the completion label on the tracked row, so a row must still be tracked.
         */
        public void successInfo() {
            downList.get(0).get("info").getGressTextName().setText("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
        }

        public void cancelDownButton() {
        }

        @Override
        public long getItemId(int position) {
            return position;

        }

        /**
         * Switches the bound list and resets txtNum; callers then set the adapter again so every
         * row is bound and counted afresh.
         */
        public void setData(ArrayList<Map<String, String>> arrayList) {
            txtNum = 0;
            cArrayList = arrayList;
        }

        public void setData() {

        }

        /**
         * Reuses the holder kept in the view's tag, then binds row, name, icon and buttons for the
         * current status. Button listeners are replaced on each bind with the current position, so
         * a recycled view acts on the row it now shows.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final ViewWwapper cViewWwapper;

            // The text watcher is added once per new view and reads row when text changes, so
            // after recycling it writes to the row now shown, not to the one it was built for.
            if (convertView == null) {
                cViewWwapper = new ViewWwapper();
                convertView = cViewWwapper.getView();
                convertView.setTag(cViewWwapper);
                // What is typed into an unsaved folder ("0") is kept as its name, for the save
                // prompt and for the next bind of the row.
                cViewWwapper.getEditViewName().addTextChangedListener(new TextWatcher() {

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if ("0".equals(cViewWwapper.row.get("auth"))) {
                            cViewWwapper.row.put("name", s.toString());
                        }
                    }
                });
            } else {
                cViewWwapper = (ViewWwapper) convertView.getTag();
            }
            // row must be set before the text below: setting the edit text fires afterTextChanged,
            // which writes into row for a "0" row, harmlessly the same name when row is current.
            cViewWwapper.row = cArrayList.get(position);

            cViewWwapper.getTextViewName().setText(cArrayList.get(position).get("name"));
            cViewWwapper.getEditViewName().setText(cArrayList.get(position).get("name"));
            // Rows marked "0" or "1" are folders made on this screen and get the folder icon;
            // other auth values go through ifDir. Only file rows count towards txtNum and can show
            // the download controls.
            if (ByteUtil.ifDir(ByteUtil.replenishStr(cArrayList.get(position).get("auth"))) || cArrayList.get(position).get("auth").equals("0")
                    || cArrayList.get(position).get("auth").equals("1")) {
                cViewWwapper.getImageViewName().setBackgroundResource(R.drawable.floder);
            } else {
                cViewWwapper.getImageViewName().setBackgroundResource(R.drawable.file);
                txtNum++;
                // In download mode only the button is shown and the progress views keep their
                // state; outside it every download view is hidden and its text cleared, so a
                // recycled row shows no old progress.
                if (down) {
                    cViewWwapper.getDownload().setVisibility(View.VISIBLE);
                } else {
                    cViewWwapper.getLoad().setVisibility(View.GONE);
                    cViewWwapper.getGressTextName().setVisibility(View.GONE);
                    cViewWwapper.getDownload().setVisibility(View.GONE);
                    cViewWwapper.getdown_plan().setVisibility(View.GONE);
                    cViewWwapper.getdown_sum().setVisibility(View.GONE);

                    cViewWwapper.getGressTextName().setText("");
                    cViewWwapper.getdown_plan().setText("");
                    cViewWwapper.getdown_sum().setText("");
                }
            }

            // Tapping the name box makes it editable and gives it focus.
            cViewWwapper.getEditViewName().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    cViewWwapper.getEditViewName().setFocusable(true);
                    cViewWwapper.getEditViewName().setEnabled(true);
                    cViewWwapper.getEditViewName().requestFocus();
                }
            });

            // The view fetched by getSave is wired to action 5, which sends the typed name as a
            // new folder.
            cViewWwapper.getSave().setOnClickListener(new clickListener(5, position, cViewWwapper));

            cViewWwapper.getDelete().setOnClickListener(new clickListener(2, position, cViewWwapper));

            cViewWwapper.getDownload().setOnClickListener(new clickListener(3, position, cViewWwapper));

            cViewWwapper.getSend().setOnClickListener(new clickListener(4, position, cViewWwapper));

            // Delete and send start hidden and appear only in their own status below.
            cViewWwapper.getDelete().setVisibility(View.GONE);
            cViewWwapper.getSend().setVisibility(View.GONE);

            if (cArrayList.get(position).get("auth").equals("0")) {
                cViewWwapper.getEditViewName().setVisibility(View.VISIBLE);
                cViewWwapper.getSave().setVisibility(View.VISIBLE);
                cViewWwapper.getTextViewName().setVisibility(View.GONE);
            } else {
                cViewWwapper.getSave().setVisibility(View.GONE);
                cViewWwapper.getTextViewName().setVisibility(View.VISIBLE);
                cViewWwapper.getEditViewName().setVisibility(View.GONE);
            }

            // status overrides the auth-based layout above: rename shows the edit box on every
            // row, while 2 to 4 each add one button. The default case repeats the auth layout and
            // also focuses a "0" row's edit box.
            switch (status) {

                case 1:// 重命名
                    cViewWwapper.getEditViewName().setVisibility(View.VISIBLE);
                    cViewWwapper.getSave().setVisibility(View.VISIBLE);
                    cViewWwapper.getTextViewName().setVisibility(View.GONE);
                    break;
                case 2:// 删除
                    cViewWwapper.getDelete().setVisibility(View.VISIBLE);
                    break;
                case 3:// 下载
                    cViewWwapper.getDownload().setVisibility(View.VISIBLE);
                    break;
                case 4:// 发送
                    cViewWwapper.getSend().setVisibility(View.VISIBLE);
                    break;
                default:
                    if (cArrayList.get(position).get("auth").equals("0")) {
                        cViewWwapper.getEditViewName().setVisibility(View.VISIBLE);
                        cViewWwapper.getSave().setVisibility(View.VISIBLE);
                        cViewWwapper.getTextViewName().setVisibility(View.GONE);
                        cViewWwapper.getEditViewName().setFocusable(true);
                        cViewWwapper.getEditViewName().setEnabled(true);
                        cViewWwapper.getEditViewName().requestFocus();
                    } else {
                        cViewWwapper.getSave().setVisibility(View.GONE);
                        cViewWwapper.getTextViewName().setVisibility(View.VISIBLE);
                        cViewWwapper.getEditViewName().setVisibility(View.GONE);
                    }
                    break;
            }
            return convertView;
        }

        /**
         * Holder for one item view: each getter looks its child up once and caches it, so later
         * binds of a recycled view skip findViewById.
         */
        private class ViewWwapper {
            View cView;

            /** The row this view shows. */
            Map<String, String> row;

            TextView cTextViewName;

            ProgressBar progressBar;

            TextView gresstext;

            ImageView imageView;

            EditText editText;

            TextView download;

            TextView save;

            TextView delete;

            TextView send;

            TextView down_sum;

            TextView down_plan;

            /**
             * Inflates with a null parent, so the list does not supply layout params for the
             * item's root view.
             */
            private View getView() {
                if (cView == null) {
                    cView = inflater.inflate(R.layout.file_server_main_item, null);
                }
                return cView;
            }

            private TextView getTextViewName() {
                if (cTextViewName == null) {
                    cTextViewName = (TextView) getView().findViewById(R.id.file_server_main_item_text);
                }
                return cTextViewName;
            }

            private TextView getdown_plan() {
                if (down_plan == null) {
                    down_plan = (TextView) getView().findViewById(R.id.file_server_main_item_down_textinfo_paln);
                }
                return down_plan;
            }

            private TextView getdown_sum() {
                if (down_sum == null) {
                    down_sum = (TextView) getView().findViewById(R.id.file_server_main_item_down_textinfo_sum);
                }
                return down_sum;
            }

            private TextView getGressTextName() {
                if (gresstext == null) {
                    gresstext = (TextView) getView().findViewById(R.id.file_server_main_item_gress_text);
                }
                return gresstext;
            }

            private EditText getEditViewName() {
                if (editText == null) {
                    editText = (EditText) getView().findViewById(R.id.file_server_main_item_text_edit);
                }
                return editText;
            }

            private ProgressBar getLoad() {
                if (progressBar == null) {
                    progressBar = (ProgressBar) getView().findViewById(R.id.file_server_main_item_gress);
                }
                return progressBar;
            }

            private TextView getSend() {
                if (send == null) {
                    send = (TextView) getView().findViewById(R.id.file_server_main_item_text_send);
                }
                return send;
            }

            private TextView getDownload() {
                if (download == null) {
                    download = (TextView) getView().findViewById(R.id.file_server_main_item_text_download);
                }
                return download;
            }

            private TextView getSave() {
                if (save == null) {
                    save = (TextView) getView().findViewById(R.id.file_server_main_item_text_rename);
                }
                return save;
            }

            private TextView getDelete() {
                if (delete == null) {
                    delete = (TextView) getView().findViewById(R.id.file_server_main_item_text_delete);
                }
                return delete;
            }

            private ImageView getImageViewName() {
                if (imageView == null) {
                    imageView = (ImageView) getView().findViewById(R.id.file_server_main_item_img);
                }
                return imageView;
            }
        }

        /**
         * Per-row button handler holding the action code, the bound position and the row's views.
         * Each branch checks the row's auth through ByteUtil before calling startTh and shows a
         * toast when the check refuses.
         */
        class clickListener implements View.OnClickListener {

            int action = 0, position = 0;
            ViewWwapper cViewWwapper;

            public clickListener(int action, int position, final ViewWwapper cViewWwapper) {
                this.action = action;
                this.position = position;
                this.cViewWwapper = cViewWwapper;
            }

            @Override
            public void onClick(View v) {
                switch (action) {
                    case 1://重命名
                        if (ByteUtil.ifRenameAuth(ByteUtil.replenishStr(cArrayList.get(position).get("auth")))) {
                            startTh(action, position);
                        } else {
                            Toast.makeText(FileServerMainActivity.this, "\ufffd\u07b1\u0f2d\u0228\ufffd\ufffd", Toast.LENGTH_LONG).show();
                        }

                        break;
                    case 2://删除

                        if (ByteUtil.ifDeleteAuth(ByteUtil.replenishStr(cArrayList.get(position).get("auth")))) {
                            startTh(action, position);
                        } else {
                            Toast.makeText(FileServerMainActivity.this, "\ufffd\ufffd\u027e\ufffd\ufffd\u0228\ufffd\ufffd", Toast.LENGTH_LONG).show();
                        }

                        break;
                    case 3://下载
                        if (ByteUtil.ifDOwnloadAuth(ByteUtil.replenishStr(cArrayList.get(position).get("auth")))) {
                            // The row's progress views are shown and the row is registered as
                            // tracked with setPlan (flag 0) before the request starts.
                            cViewWwapper.getLoad().setVisibility(View.VISIBLE);
                            cViewWwapper.getGressTextName().setVisibility(View.VISIBLE);
                            cViewWwapper.getdown_plan().setVisibility(View.VISIBLE);
                            cViewWwapper.getdown_sum().setVisibility(View.VISIBLE);
                            cViewWwapper.getGressTextName().setText("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
                            setPlan(cViewWwapper, 1, 0);
                            startTh(action, position);
                        } else {
                            Toast.makeText(FileServerMainActivity.this, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u0228\ufffd\ufffd", Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 4://发送
                        if (ByteUtil.ifSendAuth(ByteUtil.replenishStr(cArrayList.get(position).get("auth")))) {
                            startTh(action, position);
                        } else {
                            Toast.makeText(FileServerMainActivity.this, "\ufffd\u07b7\ufffd\ufffd\ufffd\u0228\ufffd\ufffd", Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 5:
                        // The typed name is read from the edit box here, and startTh keeps newname
                        // for action 5; on success changeStatus(5) writes it into the row at
                        // place.
                        newname = cViewWwapper.getEditViewName().getText().toString();
                        startTh(action, position);
                        break;
                }
            }
        }
    }

    /** 消息提示 **/
    public Handler mHandler = new Handler() {
        // Runs on the main thread, where the field is created, handling one reply per request.
        // Every case but the default ends with check set true, so startTh accepts the next
        // request.
        @Override
        public synchronized void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // An empty listing steps the location back one level and keeps the previous
                    // rows. Example: rootname "a\b" becomes "a"; rootname "a" becomes "" with root
                    // kept; an empty rootname also clears root. The title buttons then follow
                    // whether a root remains.
                    if (ByteUtil.emptyStr(String.valueOf(msg.obj))) {
                        Toast.makeText(FileServerMainActivity.this, "\ufffd\u013c\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd", Toast.LENGTH_SHORT).show();
                        if (rootname.indexOf("\\") > -1) {
                            rootname = rootname.substring(0, rootname.lastIndexOf("\\"));
                        } else {
                            if (rootname.equals("") || rootname.equals(null) || rootname.equals("null")) {
                                root = "";
                            }
                            rootname = "";
                        }
                        if (ByteUtil.emptyStr(root)) {
                            more.setVisibility(View.GONE);
                            back.setVisibility(View.GONE);
                        } else {
                            more.setVisibility(View.VISIBLE);
                            back.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (!ByteUtil.emptyStr(root)) {
                            more.setVisibility(View.VISIBLE);
                            back.setVisibility(View.VISIBLE);
                        }
                        // A non-empty reply is parsed by strConvert into a new list that replaces
                        // getinfos; the adapter gets it through setData and is set again to
                        // redraw.
                        getinfos.clear();
                        getinfos = ByteUtil.strConvert(String.valueOf(msg.obj), "");
                        getinfos.trimToSize();
                        listAdapter.setData(getinfos);
                        listView.setAdapter(listAdapter);
                    }
                    check = true;
                    break;
                case 1:
                    // Rename reports success only for a reply of exactly "1".
                    if (String.valueOf(msg.obj).equals("1")) {
                        Toast.makeText(FileServerMainActivity.this, "\ufffd\ufffd\ufffd\ufffd\u0279\ufffd", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(FileServerMainActivity.this, "\ufffd\ufffd\ufffd\ufffd\u02a7\ufffd\ufffd", Toast.LENGTH_LONG).show();
                    }
                    check = true;
                    break;
                case 2:

                    // On success the row at place, which startTh set to the deleted row, is
                    // removed locally instead of listing the folder again.
                    if (String.valueOf(msg.obj).equals("1")) {
                        getinfos.remove(place);
                        getinfos.trimToSize();
                        listAdapter.setData(getinfos);
                        listView.setAdapter(listAdapter);
                    } else {
                        Toast.makeText(FileServerMainActivity.this, "\ufffd\ufffd\u027e\ufffd\ufffd\u0228\ufffd\ufffd", Toast.LENGTH_LONG).show();
                    }

                    check = true;
                    break;
                case 3:
                    // The reply has the form "x:y". A second field of "1" means success, and the
                    // screen then switches to FileCilentMainActivity with the launch intent. A
                    // refused or failed download may answer a bare "0".
                    if (String.valueOf(msg.obj).endsWith(":1")) {

                        if (String.valueOf(msg.obj).split(":")[0].equals("0")) {
                        } else {
                        }
                        Intent intent = appIntent;
                        intent.setClass(FileServerMainActivity.this, FileCilentMainActivity.class);
                        finish();
                        startActivity(intent);
                    } else {
                        Toast.makeText(FileServerMainActivity.this, "\ufffd\ufffd\ufffd\ufffd\u02a7\ufffd\ufffd", Toast.LENGTH_LONG).show();
                    }
                    check = true;
                    break;
                case 4:
                    if (String.valueOf(msg.obj).equals("1")) {
                        Toast.makeText(FileServerMainActivity.this, "\ufffd\ufffd\ufffd\u0373\u0279\ufffd", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(FileServerMainActivity.this, "\ufffd\ufffd\ufffd\ufffd\u02a7\ufffd\ufffd", Toast.LENGTH_LONG).show();
                    }
                    check = true;
                    break;
                case 5:
                    // The row at place leaves the save prompt's queue. "0" is failure. Otherwise
                    // the row is marked saved.
                    getinfos.get(place).remove("save");
                    if (String.valueOf(msg.obj).equals("0")) {
                        Toast.makeText(FileServerMainActivity.this, "\ufffd\ufffd\ufffd\ufffd\u02a7\ufffd\ufffd", Toast.LENGTH_LONG).show();
                    } else {
                        getinfos.get(place).put("auth", "1");
                        // newname still holds the name this reply answers, because the next queued
                        // request has not been started yet.
                        listAdapter.changeStatus(5);

                    }
                    // The soft keyboard is toggled after the folder name was typed.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    check = true;
                    // The rows queued by a save prompt are sent one after the other. After the
                    // last reply, a Back that asked for it goes up a level.
                    for (int i = 0; i < getinfos.size(); i++) {
                        if (getinfos.get(i).containsKey("save")) {
                            newname = getinfos.get(i).get("name");
                            startTh(5, i);
                            break;
                        }
                    }
                    // check is still true only when no queued row was left to send, so a Back
                    // deferred by the save prompt runs after the last create reply.
                    if (check && saveUp) {
                        saveUp = false;
                        back.performClick();
                    }
                    break;
                // Code 6 comes from a cancelled download, after its last progress message. It
                // re-arms downFlag and planInfoFlag, forgets the tracked row and reopens check,
                // without reading a result.
                case 6:
                    downFlag = true;
                    planInfoFlag = true;
                    listAdapter.clearDown();
                    check = true;
                    break;
                default:
                    // Any other code only re-arms downFlag and leaves check as it is.
                    downFlag = true;
                    break;
            }
        }
    };

    /**
     * Performs one server request for its action code on a worker thread and posts the reply
     * string to mHandler under the same code. It reads root, rootname, pri, newname and savepath
     * when it runs, not when it is built.
     */
    class MyThread implements Runnable {
        /** 操作码 **/
        int column;

        public MyThread(int column) {
            this.column = column;
        }

        @Override
        public synchronized void run() {
            String infos;
            Message msg;
            // A connection is set up and ds's download flag armed before every request; the
            // download cancel path clears that flag to stop the transfer.
            ds.setConnection();
            ds.setDownFlag(true);
            try {
                switch (column) {
                    case 0:// 列出当前目录
                        infos = ds.listFile(userId, root, pri, rootname);
                        msg = new Message();
                        msg.what = 0;
                        msg.obj = infos;
                        mHandler.sendMessage(msg);
                        break;
                    case 1:// 重命名
                        infos = ds.renFile(userId, root, pri, rootname, newname);
                        msg = new Message();
                        msg.what = 1;
                        msg.obj = infos;
                        mHandler.sendMessage(msg);
                        break;
                    case 2:// 删除
                        // At root level the bare name is sent; deeper, the path is joined with a
                        // backslash: rootname "a\b" and newname "x.txt" give "a\b\x.txt".
                        if (ByteUtil.emptyStr(rootname)) {
                            infos = ds.deleteFile(userId, root, pri, newname);
                        } else {
                            infos = ds.deleteFile(userId, root, pri, rootname + "\\" + newname);
                        }
                        msg = new Message();
                        msg.what = 2;
                        msg.obj = infos;
                        mHandler.sendMessage(msg);
                        break;
                    case 3:// 下载
                        // The path always joins rootname and newname with a backslash, so an empty
                        // rootname with newname "x.txt" sends "\x.txt".
                        infos = ds.downloadFile(userId, root, pri, rootname + "\\" + newname, savepath);
                        // downFlag false means the user cancelled during the transfer; code 6
                        // resets the state without reporting a result.
                        if (downFlag) {
                            msg = new Message();
                            msg.what = 3;
                            msg.obj = infos;
                            mHandler.sendMessage(msg);
                        } else {
                            msg = new Message();
                            msg.what = 6;
                            mHandler.sendMessage(msg);
                        }
                        break;
                    case 4:// 发送
                        infos = ds.sendFile(userId, rootname, pri, newname, newuser);
                        msg = new Message();
                        msg.what = 4;
                        msg.obj = infos;
                        mHandler.sendMessage(msg);
                        break;
                    case 5://创建文件夹
                        infos = ds.createDirFile(userId, root, pri, rootname, newname);
                        msg = new Message();
                        msg.what = 5;
                        msg.obj = infos;
                        mHandler.sendMessage(msg);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The request still gets its reply, as a failure, so mHandler reopens check.
                msg = new Message();
                msg.what = column;
                msg.obj = "0";
                mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Handles the hardware Back key on its first press and always consumes it. Download and
     * create-folder modes are resolved first; otherwise a root steps one level up, and the
     * top-level list returns to FileMainActivity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // In download mode with nothing tracked, the key ends the mode and steps up one level;
            // an empty rootname leaves the root.
            if (columnNum == 3) {
                if (listAdapter.downListEmpty()) {
                    columnNum = 0;
                    place = 0;
                    listAdapter.changeStatus(0);
                    more.setText("\ufffd\ufffd\ufffd\ufffd");
                    if ("".equals(rootname)) {
                        root = "";
                        place = 0;
                        listAdapter.changeStatus(0);
                        more.setText("\ufffd\ufffd\ufffd\ufffd");
                        cancel = true;
                    } else {
                        if (rootname.lastIndexOf("\\") == -1) {
                            rootname = "";
                        } else {
                            rootname = rootname.substring(0, rootname.lastIndexOf("\\"));
                        }
                    }
                    startTh(0, 0);
                    cancel = true;
                } else {
                    DialogUtil.showYesNoPrompt(FileServerMainActivity.this, getResources().getString(R.string.prompt), ("\u0221\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd"), getResources()
                            .getString(R.string.yes), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Stops the download as the title button does, then steps up one
                            // level. check is forced true so the parent listing can start while
                            // the cancelled download's thread is still finishing.
                            ds.setDownFlag(false);
                            downFlag = false;
                            ds.disconnect();

                            fileUtil.delSDFile(savepath);
                            columnNum = 0;
                            place = 0;
                            planInfoFlag = false;
                            listAdapter.changeStatus(0);
                            more.setText("\ufffd\ufffd\ufffd\ufffd");

                            if ("".equals(rootname)) {
                                root = "";
                                place = 0;
                                listAdapter.changeStatus(0);
                                more.setText("\ufffd\ufffd\ufffd\ufffd");
                                cancel = true;
                            } else {
                                if (rootname.lastIndexOf("\\") == -1) {
                                    rootname = "";
                                } else {
                                    rootname = rootname.substring(0, rootname.lastIndexOf("\\"));
                                }
                            }
                            check = true;
                            startTh(0, 0);
                            cancel = true;
                        }
                    }, getResources().getString(R.string.no), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancel = false;
                        }
                    });
                }
            } else if (columnNum == 5) {
                // In create-folder mode, typed rows are offered for saving before leaving the
                // level; with none, the key only ends the mode and stays at the current level.
                int unsaved = 0;
                for (int i = 0; i < getinfos.size(); i++) {
                    if (getinfos.get(i).get("auth").equals("0")) {
                        unsaved++;
                    }
                }
                if (unsaved > 0) {
                    DialogUtil.showYesNoPrompt(FileServerMainActivity.this, getResources().getString(R.string.prompt), getResources().getString(R.string
                            .file_server_prompt_save), getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            for (int i = 0; i < getinfos.size(); i++) {
                                if (getinfos.get(i).get("auth").equals("0")) {
                                    place = i;
                                    newname = getinfos.get(i).get("name");
                                    listAdapter.changeStatus(5);
                                    getinfos.get(i).put("save", "1");
                                }
                            }
                            for (int i = 0; i < getinfos.size(); i++) {
                                if (getinfos.get(i).containsKey("save")) {
                                    newname = getinfos.get(i).get("name");
                                    startTh(5, i);
                                    break;
                                }
                            }
                            // The folders are created at this level first, so going up waits for
                            // the last create reply (mHandler, case 5).
                            if (!check) {
                                saveUp = true;
                                cancel = true;
                                return;
                            }
                            // Reached only when no create request started, so the level can be
                            // left right away.
                            columnNum = 0;
                            place = 0;
                            listAdapter.changeStatus(0);
                            more.setText("\ufffd\ufffd\ufffd\ufffd");
                            if ("".equals(rootname)) {
                                root = "";
                            } else {
                                if (rootname.lastIndexOf("\\") == -1) {
                                    rootname = "";
                                } else {
                                    rootname = rootname.substring(0, rootname.lastIndexOf("\\"));
                                }
                            }
                            startTh(0, 0);
                            cancel = true;
                        }
                    }, getResources().getString(R.string.no), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // No discards the typed rows and steps up one level without sending
                            // them.
                            columnNum = 0;
                            place = 0;
                            listAdapter.changeStatus(0);
                            more.setText("\ufffd\ufffd\ufffd\ufffd");
                            if ("".equals(rootname)) {
                                root = "";
                            } else {
                                if (rootname.lastIndexOf("\\") == -1) {
                                    rootname = "";
                                } else {
                                    rootname = rootname.substring(0, rootname.lastIndexOf("\\"));
                                }
                            }
                            startTh(0, 0);
                            cancel = true;
                        }
                    });
                }
                // These resets run at once, before any dialog answer, as they do for the title
                // button.
                columnNum = 0;
                place = 0;
                listAdapter.changeStatus(0);
                more.setText("\ufffd\ufffd\ufffd\ufffd");
            } else {
                // Outside any mode, inside a root, the key behaves like the back button, except
                // that it still resets the row mode and title button first.
                if (!ByteUtil.emptyStr(root)) {
                    // Ignored while a request is pending, as the back button is.
                    if (!check) {
                        return true;
                    }
                    place = 0;
                    listAdapter.changeStatus(0);
                    more.setText("\ufffd\ufffd\ufffd\ufffd");
                    cancel = true;
                    if (ByteUtil.emptyStr(rootname)) {
                        root = "";
                        more.setVisibility(View.GONE);
                        back.setVisibility(View.GONE);
                    } else {
                        if (rootname.lastIndexOf("\\") == -1) {
                            rootname = "";
                        } else {
                            rootname = rootname.substring(0, rootname.lastIndexOf("\\"));
                        }
                    }
                    startTh(0, 0);
                } else {
                    // On the top-level list the key leaves for FileMainActivity with the reused
                    // launch intent, finishing this screen.
                    Intent intent = appIntent;
                    intent.setClass(FileServerMainActivity.this, FileMainActivity.class);
                    finish();
                    startActivity(intent);
                }
            }

            return true;
        }
        // Other keys, and repeats of Back, get the default handling.
        return super.onKeyDown(keyCode, event);
    }

}
