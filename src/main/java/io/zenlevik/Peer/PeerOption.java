package io.zenlevik.Peer;

import java.util.ArrayList;

/**
 * Peer option.
 */
public class PeerOption
{
    /**
     * Indicates type of Peer.
     */
    public Peer.PeerTypeEnum type = Peer.PeerTypeEnum.ZENLEVIK;
    /**
     * Indicates ZenleVikAPI KEY.
     */
    public String key = null;
    /**
     * Indicates Server hostname.
     */
    public String host = null;
    /**
     * Indicates Server port number.
     */
    public int port = 0;
    /**
     * Indicates Server path name.
     */
    public String path = null;
    /**
     * Indicates whether SSL is used.
     */
    public Boolean secure = true;
    /**
     * Indicates ICE server URL and TURN/STUN server credentials
     */
    public ArrayList<IceConfig> config = null;
    /**
     * Indicates DebugLevelEnum.
     */
    public Peer.DebugLevelEnum debug =  Peer.DebugLevelEnum.NO_LOGS;
    /**
     * Indicates Peer Option domain.
     */
    public String domain = null;
    /**
     * Indicates whether TURN is used.
     */
    public boolean turn = false;
    /**
     * Use VP8 HW Codec as the first option.
     */
    public boolean vp8hwcodec = false;

    /**
     * Local options
     */
    private boolean _useAudio = true;
    /**
     * Audio and video default to on, only package code can change them, and toString leaves them
     * out.
     */
    private boolean _useVideo = true;

    /**
     * GetUserMedia enables audio option
     * @param using Set GetUserMedia. audio enabled.
     */
    void setUseAudio(boolean using) {
        _useAudio = using;
    }
    /**
     * GetUserMedia enables audio option
     * @return true=Audio enabled.
     */
    boolean getUseAudio() {
        return _useAudio;
    }

    /**
     * GetUserMedia enables video option
     * @param using Set GetUserMedia. video enabled.
     */
    void setUseVideo(boolean using) {
        _useVideo = using;
    }
    /**
     * GetUserMedia enables video option
     * @return true=Video enabled.
     */
    boolean getUseVideo() {
        return _useVideo;
    }

	/**
	 * One line of the public fields in declaration order, e.g. "type:ZENLEVIK key:null host:null
	 * port:0 ...". Since secure is a boxed Boolean, a null value prints as "null".
	 */
	@Override
	public String toString() {
		StringBuilder buff = new StringBuilder();
		buff.append("type:");
		buff.append(this.type);
		buff.append(" key:");
		buff.append(this.key);
		buff.append(" host:");
		buff.append(this.host);
		buff.append(" port:");
		buff.append(this.port);
		buff.append(" path:");
		buff.append(this.path);
		buff.append(" secure:");
		buff.append(this.secure);
		buff.append(" config:");
		// Printed through ArrayList.toString, so each IceConfig appears via its own toString, or
		// "null" when unset.
		buff.append(this.config);
		buff.append(" debug:");
		buff.append(this.debug);
		buff.append(" domain:");
		buff.append(this.domain);
		buff.append(" turn:");
		buff.append(this.turn);
		buff.append(" vp8hwcodec:");
		buff.append(this.vp8hwcodec);

		return buff.toString();
	}
}
