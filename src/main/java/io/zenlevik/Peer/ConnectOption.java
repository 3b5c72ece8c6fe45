/*
 * Plain holder for connection options in public fields: the defaults are an empty label and
 * metadata, BINARY serialization and reliable set to false, and toString() joins every field as
 * name:value pairs separated by spaces.
 */
package io.zenlevik.Peer;

public class ConnectOption {
    // label name
    public String label;
    // Arbitrary metadata which is transferred to remote peer
    public String metadata;
    // serialization method (default is binary)
    public BaseConnection.SerializationEnum serialization;
    public Boolean reliable;

    public ConnectOption() {
        this.label = "";
        this.metadata = "";
        this.serialization = BaseConnection.SerializationEnum.BINARY;
        this.reliable = false;
    }

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append("label:"); sb.append(this.label);
        sb.append(" metadata:"); sb.append(this.metadata);
        sb.append(" serialization:"); sb.append(this.serialization);
        sb.append(" reliable:"); sb.append(this.reliable);
        return sb.toString();
    }
}
