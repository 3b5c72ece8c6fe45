package io.zenlevik.Peer.Browser;

/**
 * This class represents a set of constraints.<br><br>
 * <b>Constraints</b><br>
 *  VideoFlag: [ default:true ]<br>
 *  AudioFlag: [ default:true ]<br>
 *  cameraPosition: [ default:FRONT ]<br>
 *  maxWidth: [ default:640 ]<br>
 *  minWidth: [ default:0 ]<br>
 *  maxHeight: [ default:480 ]<br>
 *  minHeight: [ default:0 ]<br>
 *  maxFrameRate: [ default:10 ]<br>
 *  minFrameRate: [ default:0 ]<br>
 */
public class MediaConstraints {
    /**
     * These enumeration values indicate which camera will be used.
     */
    public enum CameraPositionEnum {
        /**
         * The browser selects a camera based on itself.
         */
        UNSPECIFIED,
        /**
         * Select the back-facing camera.
         */
        BACK,
        /**
         * Select the front-facing camera.
         */
        FRONT,
    };

    /**
     * Make a video MediaStream.
     */
    public Boolean   videoFlag;
    /**
     * Make a audio MediaStream.
     */
    public Boolean   audioFlag;
    /**
     * The cameraPosition property of the MediaConstraints dictionary, used with getUserMedia, indicates which camera
     * should be used to satisfy the request to get a video MediaStream.<br>
     */
    public CameraPositionEnum cameraPosition;
    /**
     * maximum input width of video.
     */
    public int   maxWidth;
    /**
     * minimum input width of video.
     */
    public int   minWidth;
    /**
     * maximum input height of video.
     */
    public int   maxHeight;
    /**
     * minimum input height of video.
     */
    public int   minHeight;
    /**
     * maximum input frame rate of video fps.
     */
    public int   maxFrameRate;
    /**
     * minimum input frame rate of video fps.
     */
    public int   minFrameRate;

    /**
     * By default both video and audio are requested from the front camera, capped at 640x480 and
     * 10 fps. All minimums start at 0.
     */
    public MediaConstraints(){
        this.videoFlag     = true;
        this.audioFlag     = true;
        this.cameraPosition = CameraPositionEnum.FRONT;

        this.maxWidth     = 640;
        this.minWidth     = 0;
        this.maxHeight     = 480;
        this.minHeight     = 0;
        this.maxFrameRate = 10;
        this.minFrameRate = 0;
    }

}
