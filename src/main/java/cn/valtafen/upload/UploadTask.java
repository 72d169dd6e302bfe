/*
 * Uploads the files of one book folder to a server in the background and reports progress and
 * status through two optional Handlers. execute() queues an UploadThread pass on the single-thread
 * UploadThreadPool. Each pass reads the file records for the task's fpdId from UploadLogService,
 * posts each pending file with the shared HttpPost, and then calls check() so the server can
 * confirm completion. If the server still lists missing files, check() resets those records to
 * pending, and the pass sleeps and queues a new pass. stop() and cancel() set a volatile flag and
 * abort the shared request, and a TaskInfo status of 1 marks the task as done.
 */
package cn.valtafen.upload;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.valtafen.App;
import cn.valtafen.Filter;
import cn.valtafen.R;
import cn.valtafen.build.entity.Book;
import cn.valtafen.my.entity.User;
import cn.valtafen.net.HttpClientConnect;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class UploadTask {

    private int type;
    private int size;
    private String uuid;
    private String path;
    private String cover;
    private String bookName;
    private String msgTag;

    /**
     * Source of the folder path, the fpdId and the persisted status, where status 1 means done.
     */
    private TaskInfo taskInfo;

    private Handler progressHandler;
    private Handler msgHandler;

    /**
     * Percent from 0 to 100, computed as fileIndex divided by the length of the current file list.
     */
    private int progress;

    /**
     * One HttpPost is created per execute() and reused for every file in the pass, so that stop()
     * and cancel() can abort whichever upload is in flight.
     */
    private HttpPost request;

    /**
     * Volatile because callers write it from their own thread while the worker reads it before
     * each file and after the loop.
     */
    private volatile boolean stop;
    /**
     * Set when execute() finds status 1, or when a confirmed pass ends with allSucc still true.
     * Once set, resume() and stop() do nothing.
     */
    private boolean finish;
    private boolean running;
    private boolean check;
    /**
     * Cleared by any file response whose code is not 200. A confirmed pass marks the task finished
     * only while this is still true.
     */
    private boolean allSucc = true;

    /**
     * 1-based position of the file being handled in the current pass, used for progress.
     */
    private int fileIndex;

    public UploadTask(Book book, TaskInfo taskInfo) {
        this.type = book.getType();
        this.size = book.size();
        this.uuid = book.getUuid();
        this.path = taskInfo.getPath();
        this.bookName = book.getBookName();
        // A "cover" file inside the task folder takes precedence; otherwise the book's own cover
        // image name is kept.
        File cover = new File(taskInfo.getPath(), "cover");
        if (cover != null && cover.exists()) {
            this.cover = cover.getAbsolutePath();
        } else {
            this.cover = book.getCoverImageName();
        }

        this.taskInfo = taskInfo;

        // A random tag sent as obj with every msgHandler message, so receivers can tell which task
        // a message belongs to.
        msgTag = UUID.randomUUID().toString();
    }

    /**
     * Marks the task running. If the stored status is already 1, it only sets finish and queues
     * nothing; otherwise it builds a fresh request and queues a pass, which waits its turn behind
     * other tasks on the one pool thread.
     */
    public void execute() {
        running = true;
        Log.i("UPLOAD", "TaskInfo status: " + taskInfo.getStauts());
        if (taskInfo.getStauts() == 1) {
            finish = true;
        }
        if (!finish) {
            request = new HttpPost("https://www.photobook.example/m/file/pd/append");
            UploadThreadPool.get().execute(new UploadThread());
        }
    }

    /**
     * Clears the stop flag and posts upload_goon. It does not queue a pass itself, so uploading
     * continues only once execute() or a queued pass runs.
     */
    public void resume() {
        if (!finish) {
            stop = false;
            synchronized (this) {
                notifyAll();
            }

            if (msgHandler != null) {
                Message message = new Message();
                message.what = R.string.upload_goon;
                message.obj = msgTag;
                msgHandler.sendMessage(message);
            }
        }
    }

    /**
     * Aborting the shared request ends the current upload early. The worker loop then leaves at
     * its stop check before the next file and skips the final check().
     */
    public void stop() {
        if (!finish) {
            stop = true;

            if (request != null && !request.isAborted()) {
                request.abort();
            }

            if (msgHandler != null) {
                Message message = new Message();
                message.what = R.string.upload_stop;
                message.obj = msgTag;
                msgHandler.sendMessage(message);
            }
        }
    }

    public boolean isCheck() {
        return check;
    }

    /**
     * Reads the persisted TaskInfo status, whereas isFinish() reports this object's flag.
     */
    public boolean isDone() {
        return taskInfo.getStauts() == 1;
    }

    public boolean isFinish() {
        return finish;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isStop() {
        return stop;
    }

    /**
     * Unlike stop(), this ignores finish, sends no message and drops both handlers, so the running
     * pass can no longer post anything.
     */
    public void cancel() {
        stop = true;
        progressHandler = null;
        msgHandler = null;

        if (request != null && !request.isAborted()) {
            request.abort();
        }
    }

    public int getType() {
        return type;
    }

    public int getSize() {
        return size;
    }

    public String getUuid() {
        return uuid;
    }

    public String getPath() {
        return path;
    }

    public String getFpdId() {
        return taskInfo.getFpdId();
    }

    public String getMsgTag() {
        return msgTag;
    }

    public String getName() {
        return bookName == null ? "" : bookName;
    }

    public String getCover() {
        return cover;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Also true when "/book_share" occurs in the path past index 0. For example,
     * "/sdcard/book_share/a" gives index 7, so it returns true. When true, a confirmed task sends
     * upload_share_finish and its .jpg files are deleted.
     */
    public boolean isAllowDelete() {
        return (taskInfo == null ? false : taskInfo.isAllowDelete())
                || (path != null && path.indexOf("/book_share") > 0);
    }

    public TaskInfo getTaskInfo() {
        return taskInfo;
    }

    public void setProgressHandler(Handler progressHandler) {
        this.progressHandler = progressHandler;
    }

    public void setMsgHandler(Handler msgHandler) {
        this.msgHandler = msgHandler;
    }

    /**
     * Posts upload_check, then asks the server about the fpdId. It returns true only for code 200
     * with no noUploadFileNames entry. A listed file sets the status back to 0 and resets that
     * file's record to pending for the next pass. A missing code, an IO, JSON or null-pointer
     * error all return false with no changes.
     */
    public boolean check() {
        check = true;

        if (msgHandler != null) {
            Message message = new Message();
            message.what = R.string.upload_check;
            message.arg1 = 200;
            message.obj = msgTag;
            msgHandler.sendMessage(message);
        }

        // 再次确认
        try {
            Map<String, Object> params = new HashMap<String, Object>();

            params.put("fpdId", taskInfo.getFpdId());
            String result = HttpClientConnect
                    .doPost(
                            "http://www.photobook.example/m/file/pd/check_upload_finished",
                            params);

            JSONObject json = new JSONObject(result);
            if (json.isNull("code")) {
                return false;
            }
            int code = json.getInt("code");
            if (code == 200) {
                if (json.isNull("noUploadFileNames")) {
                    if (msgHandler != null) {
                        Message message = new Message();
                        if (isAllowDelete()) {
                            message.what = R.string.upload_share_finish;
                        } else {
                            message.what = R.string.upload_finish;
                        }
                        message.arg1 = 200;
                        message.obj = msgTag;
                        msgHandler.sendMessage(message);
                    }
                    return true;
                } else {
                    taskInfo.setStauts(0);
                    Log.d("UPLOAD",
                            "noUploadFileNames: "
                                    + json.getString("noUploadFileNames"));
                    JSONArray array = new JSONArray(
                            json.getString("noUploadFileNames"));
                    if (array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            // Server names are relative to the task folder; for example, "p1.jpg"
                            // becomes "<path>/p1.jpg".
                            String fileName = taskInfo.getPath() + "/"
                                    + array.getString(i);
                            // Only names that resolve inside the folder are reset; "../x.jpg"
                            // resolves outside it and is skipped.
                            if (isInsideFolder(taskInfo.getPath(), fileName)) {
                                UploadLogService.updateUploadFile(fileName, 0);
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. The separator is
     * appended so that "/a/book" does not count as containing "/a/book2/p.jpg".
     */
    private static boolean isInsideFolder(String folder, String fileName)
            throws IOException {
        String base = new File(folder).getCanonicalPath();
        String target = new File(fileName).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base
                + File.separator;
        return target.startsWith(prefix);
    }

    /**
     * One upload pass over the task's file records. A pass ends by finishing the task, or by
     * sleeping and queuing the next pass.
     */
    class UploadThread extends Thread {
        /**
         * Returns null when stop is already set, which makes run() skip the file loop entirely.
         */
        private List<UploadFileInfo> checkList() {
            List<UploadFileInfo> uploadFiles = null;
            if (!stop) {
                uploadFiles = UploadLogService.findUploadFiles(taskInfo
                        .getFpdId());
                Log.i("UPLOAD", "uploadFiles: " + uploadFiles.size());
            }
            return uploadFiles;
        }

        @Override
        public void run() {
            List<UploadFileInfo> uploadFiles = checkList();
            UploadFileInfo fileInfo;
            if (uploadFiles != null) {
                for (int i = 0; i < uploadFiles.size(); i++) {
                    if (stop)
                        break;

                    fileIndex = i + 1;

                    fileInfo = uploadFiles.get(i);
                    Log.i("UPLOAD", "file: " + fileInfo.getFileName()
                            + " status: " + fileInfo.getStatus());
                    // Status 0 marks a file still to send. Any other status counts toward progress
                    // without being uploaded.
                    if (fileInfo.getStatus() == 0) {
                        File file = new File(fileInfo.getFileName());

                        // A file missing on disk is skipped with no message, and its progress step
                        // is not reported.
                        if (file.exists()) {
                            // Credentials are read from the app's user for every file and sent
                            // alongside the fpdId.
                            User user = App.getInstance().getUser_2();
                            HashMap<String, Object> params = new HashMap<String, Object>();

                            params.put("userId", user.getUserId());
                            params.put("upwd", user.getAuthorizedCode());
                            params.put("fpdId", taskInfo.getFpdId());
                            try {
                                String result = HttpClientConnect.doUpload(
                                        request, file, "file", params);
                                if (result != null) {
                                    JSONObject json = new JSONObject(result);
                                    if (json != null && !json.isNull("code")) {
                                        int code = json.getInt("code");
                                        if (code == 200) {
                                            UploadLogService
                                                    .updateUploadFile(file);
                                            // Marks the file as sent in the log, then reports
                                            // progress. For example, the 3rd of 8 files gives
                                            // (3/8)*100 = 37.5, which truncates to 37.
                                            progress = (int) (((float) fileIndex / (float) uploadFiles
                                                    .size()) * 100);
                                            if (progressHandler != null) {
                                                Message message = new Message();
                                                message.what = 1;
                                                message.arg1 = progress;
                                                message.obj = getFpdId();
                                                progressHandler
                                                        .sendMessage(message);
                                            }
                                        } else {
                                            // The server's "msg" travels in the Bundle under
                                            // "msg", with what left at 0 and obj set to msgTag.
                                            allSucc = false;
                                            if (msgHandler != null) {
                                                Message message = new Message();
                                                Bundle data = new Bundle();
                                                data.putString("msg",
                                                        json.getString("msg"));
                                                message.setData(data);
                                                message.obj = msgTag;
                                                msgHandler.sendMessage(message);
                                            }
                                        }
                                    }
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Already-sent files still advance the percentage, so a resumed pass
                        // reports its position from the first file.
                        progress = (int) (((float) fileIndex / (float) uploadFiles
                                .size()) * 100);
                        if (progressHandler != null) {
                            Message message = new Message();
                            message.what = 1;
                            message.arg1 = progress;
                            message.obj = getFpdId();
                            progressHandler.sendMessage(message);
                        }
                    }
                }
            }

            if (!stop) {
                // Runs only when the loop was not stopped.
                if (check()) {
                    // Sets stop even when allSucc is false, so isStop() reports true after every
                    // confirmed pass.
                    stop = true;
                    if (allSucc) {
                        finish = true;
                        taskInfo.setStauts(1);
                        taskInfo.setFinishTime(System.currentTimeMillis());
                    }

                    // The broadcast carries the folder path, and the task row is marked 1 whether
                    // or not every file succeeded.
                    Intent intent = new Intent(Filter.UPLOAD_FINISH);
                    intent.putExtra("path", taskInfo.getPath());
                    App.getInstance().sendBroadcast(intent);
                    UploadLogService.updateTask(path, uuid, 1);
                    if (isAllowDelete()) {
                        File folder = new File(taskInfo.getPath());
                        if (folder.exists()) {
                            File[] files = folder.listFiles();
                            for (File file : files) {
                                // Only .jpg files are deleted; other files in the folder stay.
                                if (file.getName().endsWith(".jpg")) {
                                    file.delete();
                                }
                            }
                        }
                    }
                } else {
                    // Server still reports missing files: retry after a pause
                    try {
                        // This branch is also reached when check() failed on a network or JSON
                        // error or a missing code. The 20-second sleep holds the pool's only
                        // thread, so other tasks wait behind it.
                        Thread.sleep(20000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    UploadThreadPool.get().execute(new UploadThread());
                }
            }

            // Cleared after the next pass has been queued, so isRunning() can be false while a
            // retry is pending.
            running = false;
        }
    }

}
