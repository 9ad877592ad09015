// Stand-in for the platform's form runtime: hears files uploaded to a control.
package kd.bos.form.control.events;

public interface UploadListener {

    void afterUpload(UploadEvent e);
}
