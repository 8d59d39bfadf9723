package org.sydaRio.core.upload;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.util.Args;
import org.sydaRio.core.TaskListener;

/**
 * Multipart file part that reports upload progress to a TaskListener and ends the body early when
 * the listener asks to stop.
 */
public class ObservableFileBody extends FileBody {

    private TaskListener listener;

    ObservableFileBody(File file, ContentType contentType, String filename, TaskListener listener) {
        super(file, contentType, filename);
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        Args.notNull(out, "Output stream");
        FileInputStream in = new FileInputStream(getFile());
        try {
            byte[] tmp = new byte[8192];
            long completedLength = 0L;
            int l;
            // Progress counts bytes handed to out, not bytes the server has acknowledged. A stop
            // between reads cuts the body short and throws, so the request ends instead of
            // waiting for a reply to a body shorter than its length. Completion is set by
            // UploadFile once the server has accepted the body.
            while ((l = in.read(tmp)) != -1 && !(listener.stop())) {
                out.write(tmp, 0, l);
                completedLength += l;
                listener.updateProgress(completedLength);
            }
            if (listener.stop())
                throw new InterruptedIOException("stopped");
            out.flush();
        } finally {
            in.close();
        }
    }

}
