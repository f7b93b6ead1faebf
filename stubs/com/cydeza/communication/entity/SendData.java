// Stand-in for SendData of the maker's unpublished link library com.cydeza.communication.
package com.cydeza.communication.entity;

import com.cydeza.meicloud.protocol.bmodel.Entity3160;

public class SendData {
    public PackageHeader header;
    public byte[] bytes;
    public int function;
    public boolean fileStream;
    public Entity3160 uploadEntity;

    public SendData(byte[] bytes, int function, boolean fileStream) {
        this.bytes = bytes;
        this.function = function;
        this.fileStream = fileStream;
    }

    /** With fileStream set, the manager streams uploadEntity's file from its offset after bytes. */
    public void setUpload1150Entity(Entity3160 entity) {
        uploadEntity = entity;
    }
}
