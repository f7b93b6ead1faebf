/*
 * Serializable record, tagged t_app_uploadedHis, pairing yunbang_sn and mei_id with a local path
 * and MD5, with a toString that prints all four fields.
 */
package com.cydeza.meicloud.entity;

import com.cydeza.meicloud.annotation.FieldTag;
import com.cydeza.meicloud.annotation.TypeTag;

import java.io.Serializable;

/**
 * 已上传文件历史表
 */
@TypeTag(value="t_app_uploadedHis")
public class UploadedHistory implements Serializable {
    
	private static final long serialVersionUID = -8190430447957280398L;
	
	@FieldTag(value="yunbang_sn")
	public String yunbang_sn;
    
	@FieldTag(value="mei_id")
	public long mei_id;
    
	@FieldTag(value="local_path")
	public String local_path;
    
	@FieldTag(value="md5")
	public String md5;
    
	public UploadedHistory() {
    }

    @Override
    public String toString() {
        // The printed prefix is Mbk_UploadedHis rather than the class name, so searches in output
        // must use that prefix.
        return "Mbk_UploadedHis [yunbang_sn=" + yunbang_sn + 
        					 ", mei_id=" + mei_id + 
        					 ", local_path=" + local_path + 
        					 ", md5=" + md5 + "]";
    }

}
