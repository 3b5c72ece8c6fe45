/*
 * Carries call metadata, which starts as an empty string and is printed by toString.
 */
package io.zenlevik.Peer;

/**
 *  Call options, holding the metadata.
 */
public class CallOption
{
    public String metadata;

    public CallOption()
    {
        metadata = "";
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("metadata:");
        sb.append(metadata);
        return sb.toString();
    }
}
