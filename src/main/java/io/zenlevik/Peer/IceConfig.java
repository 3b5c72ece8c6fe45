package io.zenlevik.Peer;

/**
 * All three fields start as empty strings rather than null, so toString prints blanks for anything
 * left unset.
 */
public class IceConfig {

    // String for URI
    public String url;

    // Username for STUN/TURN server authentication
    public String username;
    // Password for STUN/TURN server authentication
    public String credential;

    // Constructor
    public IceConfig() {
        this.url = "";
        this.username = "";
        this.credential = "";
    }

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append("url:"); sb.append(this.url);
        sb.append(" username:"); sb.append(this.username);
        sb.append(" credential:"); sb.append(this.credential);
        return sb.toString();
    }
}
