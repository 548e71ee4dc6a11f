/*
 * Handles tasks of an unrecognised type by logging them and reporting them FAILED at once, both on
 * first run and when resumed after a reboot.
 */
package com.ixvavio.fm;

import com.ixvavio.http.FileUploadClient;

public class ProcessUnknown {

    private FileUploadClient fileUploadClient;
    private PersistantStateAndLog ps;

    public ProcessUnknown(PersistantStateAndLog ps, FileUploadClient fileUploadClient) {
        this.fileUploadClient = fileUploadClient;
        this.ps = ps;
    }

    /**
     * segmentSize and percent are ignored. If logging or the first finish throws, finish is
     * attempted again.
     */
    public void processUpload(int tid, int aid, int segmentSize, int percent) {
        try {
            ps.log("Unknown task type");
            ps.finish(fileUploadClient, tid, aid, "FAILED");
        } catch (Throwable t) {
            ps.log(t.toString());
            ps.finish(fileUploadClient, tid, aid, "FAILED");
        }
    }

    public void resumeProcessUpload(Integer tid, Integer aid) {
        ps.log("Failed because of reboot");
        ps.finish(fileUploadClient, tid, aid, "FAILED");
    }
}
