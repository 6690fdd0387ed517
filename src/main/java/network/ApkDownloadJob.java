package network;

import app.update.DownloadProgressReporter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ApkDownloadJob extends g1.i_2 implements n1.p_2 {
    public final String url;
    public final File targetFile;
    public final ApiClient apiClient;
    public final DownloadProgressReporter progressListener;

    public ApkDownloadJob(String url, File file, ApiClient apiClient, DownloadProgressReporter downloadProgressReporter, e1.d_2 continuation) {
        super(continuation);
        this.url = url;
        this.targetFile = file;
        this.apiClient = apiClient;
        this.progressListener = downloadProgressReporter;
    }

    @Override
    public final e1.d_2 create(Object obj, e1.d_2 continuation) {
        return new ApkDownloadJob(this.url, this.targetFile, this.apiClient, this.progressListener, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // The job's result is discarded; callers always get a1.C_2.a back.
        ApkDownloadJob job = (ApkDownloadJob) create((x1.r_2) scope, (e1.d_2) continuation);
        job.invokeSuspend(a1.C_2.a);
        return a1.C_2.a;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        try {
            f1.a_2 coroutineSingletons = f1.a_2.COROUTINE_SUSPENDED;
            a1.j_2.A0(obj);
            E1.y_2 requestBuilder = new E1.y_2();
            requestBuilder.n(this.url);
            requestBuilder.i("GET", null);
            S0.p_2 request = requestBuilder.a();
            File file = this.targetFile;
            File partFile = new File(E1.a_2.m(file.getAbsolutePath(), ".part"));
            // A stale part file from an earlier run is removed so writing starts from an empty
            // file.
            if (partFile.exists()) {
                partFile.delete();
            }
            File parentFile = file.getParentFile();
            if (parentFile != null) {
                parentFile.mkdirs();
            }
            E1.B_2 response = new I1.j_2(this.apiClient.httpClient, request, false).e();
            try {
                E1.C_2 body = response.g;
                // A missing body fails before the status is checked, even for an error status.
                if (body == null) {
                    throw new IOException("Empty response body");
                }
                int code = response.d;
                // Non-2xx statuses are turned into the parsed error built from the body text;
                // nothing is written to disk.
                if (!(200 <= code && code < 300)) {
                    throw ApiClient.parseErrorResponse(this.apiClient, code, body.e());
                }
                long contentLength = body.a();
                // A length of 0 or below means unknown, so progress is reported with a null total.
                Number totalBytes = contentLength > 0 ? Long.valueOf(contentLength) : null;
                // Progress always starts at 0 before any bytes are read.
                this.progressListener.invoke(new Long(0L), totalBytes);
                InputStream input = body.c().l();
                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(partFile);
                    try {
                        byte[] buffer = new byte[8192];
                        long downloaded = 0;
                        while (true) {
                            int read = input.read(buffer);
                            if (read < 0) {
                                break;
                            }
                            // Zero-byte reads write nothing and send no progress update.
                            if (read != 0) {
                                fileOutputStream.write(buffer, 0, read);
                                downloaded += read;
                                this.progressListener.invoke(new Long(downloaded), totalBytes);
                            }
                        }
                        // Flush before closing so all buffered bytes reach the part file before
                        // the rename.
                        fileOutputStream.flush();
                    } catch (Throwable th) {
                        try {
                            throw th;
                        } finally {
                            a1.n_2.n(fileOutputStream, th);
                        }
                    }
                    a1.n_2.n(fileOutputStream, null);
                } catch (Throwable th) {
                    try {
                        throw th;
                    } finally {
                        a1.n_2.n(input, th);
                    }
                }
                a1.n_2.n(input, null);
            } catch (Throwable th) {
                try {
                    throw th;
                } finally {
                    a1.n_2.n(response, th);
                }
            }
            a1.n_2.n(response, null);
            // The old APK is deleted before the rename, so if the rename fails the target is
            // already gone.
            if (file.exists()) {
                file.delete();
            }
            if (partFile.renameTo(file)) {
                return a1.C_2.a;
            } else {
                throw new IOException("Unable to finalize downloaded APK.");
            }
        } catch (Throwable th) {
            // Checked exceptions such as IOException escape unchanged rather than being wrapped.
            throw rethrowUnchecked(th);
        }
    }

    // Rethrows checked exceptions without declaring them, as Kotlin code may.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast is erased, so any Throwable is thrown as is; the return type only lets callers
        // write "throw".
        throw (T) thrown;
    }
}
