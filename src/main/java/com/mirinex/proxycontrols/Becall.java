/*
 * Static helpers that run shell commands, with or without a root shell, show a simple dialog, and
 * copy, delete, chmod, unzip, size, read and write files. runsu writes a command string to a
 * single su process and waits for it to exit; runsugetmessage builds on it to read what that
 * process printed. The directory helpers recurse through listFiles and treat a directory with a
 * null or empty listing as a leaf. The methods catch IOException, and runsu also
 * InterruptedException, and drop it, so callers get null, an empty string or a skipped step
 * instead of an exception.
 */
package com.mirinex.proxycontrols;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

// 项目调用静态类
public class Becall {


    // 执行su脚本并返回进程
    public static Process runsu(String cmd) {
        Process process = null;
        DataOutputStream os = null;
        try {
            // The whole cmd string goes to the su shell's standard input, so each command in it
            // must end with a newline; the exit written after it ends the shell.
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(cmd);
            os.writeBytes("exit\n");
            os.flush();
            // Blocks until the root shell exits; its output stays in the process's streams for
            // runsugetmessage to read.
            process.waitFor();
        } catch (IOException e) {
        } catch (InterruptedException e) {
        }
        // Null means su could not be started; if the wait is interrupted, the started process is
        // still returned.
        return process;
    }


    // 运行普通脚本
    public static void run(String cmd) {
        try {
            // Starts the command without root and without waiting for it; exec(String) splits the
            // string on whitespace, so no shell syntax is interpreted.
            Runtime.getRuntime().exec(cmd);
        } catch (IOException e) {

        }
    }


    // 运行su脚本并返回常规流
    public static String runsugetmessage(Context con, String cmd) {
        // runsu has already waited for the shell to exit, so the read below gets whatever output
        // was buffered by then.
        Process process = runsu(cmd);
        String neirong = null;
        // Without su there is no process and no output.
        if (process == null) {
            return neirong;
        }
        InputStream datain = process.getInputStream();
        try {
            // The buffer is sized from the bytes available right now; no output gives an empty
            // string.
            byte[] a = new byte[datain.available()];
            datain.read(a);
            neirong = new String(a);
        } catch (IOException e) {
        }


        return neirong;
    }

    // 对话框
    public static void AlertDialog(Context con, String title, String msg,
                                   Boolean iscancle) {
        // The positive button has no listener, so it only closes the dialog; iscancle decides
        // whether back or an outside touch also dismisses it.
        new AlertDialog.Builder(con)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(iscancle)
                .setPositiveButton("确定",
                        null).show();
    }

    // 移除文件
    public static void deletefile(File file) {
        // File.delete removes only empty directories, so children are deleted depth-first before
        // their parent.
        if (file.isFile()) {
            file.delete();
        } else {
            File[] childfiles = file.listFiles();
            // A directory with a null or empty listing is deleted directly.
            if (childfiles == null || childfiles.length == 0) {
                file.delete();
                return;
            }
            // 递归
            for (int i = 0; i < childfiles.length; i++) {
                Becall.deletefile(childfiles[i]);
            }
            file.delete();

        }
    }

    // 复制目标文件
    public static void copyfile(File toBeCopy, File copyedfile) {

        // The whole source is read into one array and written in one call, so memory use grows
        // with file size; the target is created or truncated.
        try (InputStream in = new FileInputStream(toBeCopy)) {

            byte[] b = new byte[in.available()];
            in.read(b);

            try (OutputStream os = new FileOutputStream(copyedfile)) {
                os.write(b);
                os.flush();
            }
        } catch (IOException e) {

        }
    }

    // 递归所有子目录
    public static void copyfiles(File copyfile, File copytofile) {

        String filename = copyfile.getName();
        // The copy lands inside copytofile under the source's own name, e.g. copying /a/b into /c
        // gives /c/b.
        String path = copytofile.getPath() + File.separator + filename;
        File newfile = new File(path);

        if (copyfile.isFile()) {
            // 文件操作
            Becall.copyfile(copyfile, newfile);

        } else {

            // For a directory, the same-named folder is made at the target and each child is
            // copied into it recursively.
            File[] childfiles = copyfile.listFiles();
            if (childfiles == null || childfiles.length == 0) {

                // An empty or unlistable directory is made empty at the target.
                newfile.mkdirs();
            } else {
                // 文件夹
                newfile.mkdirs();
                // 递归
                for (int i = 0; i < childfiles.length; i++) {

                    Becall.copyfiles(childfiles[i], newfile);
                }

            }

        }

    }

    // 文件赋权
    public static void chmodfile(File copyfile) {
        if (copyfile.isFile()) {
            // Each chmod is a separate non-root process started by run, which does not wait, so
            // some may still be running when this returns.
            Becall.run("chmod 777 " + copyfile.getAbsolutePath());

        } else if (copyfile.isDirectory()) {

            File[] childfiles = copyfile.listFiles();
            // Children are handled before their directory; an empty or unlistable directory only
            // gets its own chmod.
            if (childfiles == null || childfiles.length == 0) {
                Becall.run("chmod 777 " + copyfile.getAbsolutePath());
                return;
            }
            // 递归
            for (int i = 0; i < childfiles.length; i++) {
                Becall.chmodfile(childfiles[i]);
            }
            Becall.run("chmod 777 " + copyfile.getAbsolutePath());

        }
    }


    // 解压文件
    public static void unZip(InputStream input, File todir) {
        String targetdirectory = todir.getPath();
        // The target is made up front, so even an archive with no entries leaves it in place.
        if (!todir.exists()) {
            todir.mkdirs();
        }

        // Closing the ZipInputStream at the end of this block also closes the caller's stream.
        try (ZipInputStream in = new ZipInputStream(input)) {//获得压缩文件输入流
            ZipEntry entry = in.getNextEntry();//获得下一个文件对象
            // 缓冲byte[]
            byte[] buffer = new byte[1024 * 1024];

            while (entry != null) {
                // Folders are made with their parents, so archives without folder entries or
                // with nested paths unpack whole.
                if (!entry.isDirectory()) {

                    // Entry names are joined to the target path as they stand, keeping their
                    // folder layout.
                    File file = new File(targetdirectory + File.separator + entry.getName());
                    file.getParentFile().mkdirs();
                    file.createNewFile();

                    try (FileOutputStream out = new FileOutputStream(file)) {
                        // in.read returns -1 at the end of the current entry, so this loop copies
                        // one entry only.
                        int len = 0;
                        // 读取当前entry字节
                        while ((len = in.read(buffer)) > 0)
                            out.write(buffer, 0, len);
                        //关闭文件流通道
                    }
                } else {
                    // A directory entry only creates its folder; files inside come as their own
                    // entries.
                    File file = new File(targetdirectory + File.separator + entry.getName());
                    //创建解压文件中的文件夹
                    file.mkdirs();
                }
                //获得下一个zip文件对象
                entry = in.getNextEntry();
            }
            //关闭zip文件输入流
        } catch (IOException e) {
        }


    }


    // 获得文件夹大小
    public static long getfilesize(File file) {
        long size = 0;

        // Sums file lengths recursively; directories add nothing themselves, so an empty folder
        // gives 0, and a path that does not exist gives 0 through File.length.
        if (file.isDirectory()) {

            File flist[] = file.listFiles();
            for (int i = 0; i < flist.length; i++) {
                if (flist[i].isDirectory()) {
                    size = size + getfilesize(flist[i]);
                } else {
                    size = size + flist[i].length();
                }
            }

        } else {
            size = file.length();

        }
        return size;

    }


    // 获得sd卡路径
    public static String getSDPath() {
        String sdDir = null;
        boolean sdCardExist = Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED);
        // Null unless external storage is mounted with read and write access.
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory().getAbsolutePath();

        }
        return sdDir;
    }

    // 读取文件返回String
    public static String readfileStr(File textFile) {
        // Each line gets a trailing newline whatever the file's own line ending, so "a\r\nb" reads
        // as "a\nb\n"; if reading fails, the text read so far is lost and an empty string is
        // returned.
        String neirong = "";
        try (BufferedReader br = new BufferedReader(new FileReader(textFile))) {
            while (true) {

                String txtline = br.readLine();
                if (txtline != null) {
                    neirong = neirong + txtline + "\n";
                } else {
                    return neirong;
                }

            }
        } catch (IOException e) {


        }
        return neirong;
    }


    // 写入文件输出
    public static void writefileStr(File file,String neirong){
        try {
            // FileWriter truncates the file and uses the default charset; the content is written
            // exactly as given, with no newline added.
            FileWriter fw = new FileWriter(file);
            BufferedWriter buw = new BufferedWriter(fw);
            buw.write(neirong);
            buw.flush();
            buw.close();

        } catch (IOException e) {
        }
    }



}
