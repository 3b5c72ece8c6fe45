package io.zenlevik.Peer.Browser;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;

import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;
import org.webrtc.VideoTrack;

/**
 * Hosts one GLSurfaceView that VideoRendererGui draws into. Renderer setup and teardown are posted
 * to the main looper, so callers may use this from any thread.
 */
public class Canvas extends ViewGroup {

    private static final String TAG = Canvas.class.getSimpleName();

    private GLSurfaceView _sv;
    private VideoRenderer.Callbacks _cb;
    /**
     * True once VideoRendererGui.setView has been given _sv, so the surface is bound only on the
     * first enable.
     */
    private Boolean _bAttached;

    /**
     * This enum is used to specify how to stretch or shrink the video streams to fit the bounds of a Canvas.<br>
     * {@link #FILL}:Scale the video so that it fills the target canvas.<br>
     * {@link #ASPECT_FIT}:Scale the video uniformly (maintaining the video's aspect ratio) so that both dimensions (width and height) of the video will fit within the target canvas.<br>
     * {@link #ASPECT_FILL}:Scale the video uniformly (maintaining the video's aspect ratio) so that both dimensions (width and height) of the canvas will be equal to or exceed the corresponding dimension of the target canvas.<br>
     */
    public enum ScalingEnum {
        /**
         * Scale the video uniformly so that both dimensions of the video will fit within the target canvas.
         */
        ASPECT_FIT,
        /**
         * Scale the video uniformly so that both dimensions of the canvas will be equal to or exceed the corresponding
         * dimension of the target canvas.
         */
        ASPECT_FILL,
        /**
         * Scale the video so that it fills the target canvas.
         */
        FILL,
    };

    /**
     * Flag to mirror video.
     */
    public Boolean mirror;

    /**
     * The current scaling method for this {@link Canvas}.
     */
    public ScalingEnum scaling;

    /**
     * The value of the left boundary on the screen location that video will be placed, defaults to 0.
     */
    public int viewLeft;
    /**
     * The value of the top boundary on the screen location that video will be placed, defaults to 0.
     */
    public int viewTop;
    /**
     * The value of the right boundary on the screen location that video will be placed, defaults to 100.
     */
    public int viewRight;
    /**
     * The value of the bottom boundary on the screen location that video will be placed, defaults to 100.
     */
    public int viewBottom;

    /**
     * Set by each posted addSrc or removeSrc just before it runs; disableRenderer resets it to -1.
     */
    private int _iTrackNo;

    private MediaStream _ms;
    private VideoRenderer _renderer;

    /**
     * Class constructor.
     *
     * @param context Application's Context
     */
    public Canvas(final Context context) {
        super(context, null);
        init(context, null);
    }

    /**
     * Class constructor.
     *
     * @param context     Application's Context.
     * @param attrs       Declaring XML attributes.
     */
    public Canvas(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Class constructor.
     *
     * @param context     Application's Context.
     * @param attrs       Declaring XML attributes.
     * @param defStyleAttr Declaring default XML attributes.
     */
    public Canvas(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * The surface starts GONE and becomes VISIBLE only when a source is added. The default bounds
     * 0,0,100,100 cover the whole surface.
     */
    private void init(final Context context, final AttributeSet attr) {
        this.mirror = false;
        this.scaling = ScalingEnum.ASPECT_FIT;
        this.viewLeft = 0;
        this.viewTop = 0;
        this.viewRight = 100;
        this.viewBottom = 100;

        _iTrackNo = 0;
        _ms = null;
        _renderer = null;
        _bAttached = false;

        _sv = new GLSurfaceView(context, attr);
        _sv.setDrawingCacheEnabled(false);
        _sv.setVisibility(GONE);

        this.addView(_sv, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Dispose internal resources.
     */
    public void dispose() {
        // Posted on the same main looper as addSrc and removeSrc, so it runs after any of those
        // already queued. Afterwards _sv is null, and the setZOrder calls do nothing.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                disableRenderer();
                if(null != _sv)
                    Canvas.this.removeView(Canvas.this._sv);
                if (null != _renderer)
                    _renderer.dispose();
                // Clearing _cb makes a later enable create fresh callbacks instead of updating
                // disposed ones.
                _cb = null;
                _bAttached = false;
                _renderer = null;
                _sv = null;
                _ms = null;
            }
        });
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (null != _sv) {
            _sv.setLeft(l);
            _sv.setTop(t);
            _sv.setRight(r);
            _sv.setBottom(b);
        }
    }

    /**
     * Render a video track of the MediaStream on this Canvas.
     *
     * @param trackNo       Track number of MediaStream to render video.
     * @param mediaStream MediaStream has videoTracks to render.
     */
    public void addSrc(final MediaStream mediaStream, final int trackNo) {
        // Stored by the posted runnable itself, so another addSrc or removeSrc call made before it
        // runs cannot replace this stream and index.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                _iTrackNo = trackNo;
                _ms = mediaStream;
                enableRenderer();
            }
        });
    }

    /**
     * Remove the selected MediaStream from the Canvas.
     * @param ms         MediaStream to be removed.
     * @param trackNo    Track number of MediaStream to be removed.
     */
    public void removeSrc(final MediaStream ms, final int trackNo) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                _ms = ms;
                _iTrackNo = trackNo;
                disableRenderer();
            }
        });
    }

    /**
     * Changes the place where this Canvas is drawn on the image layer.
     *
     * @param onTop Set canvas as the top of the view.
     */
    public void setZOrderMediaOverlay(final boolean onTop) {
        if (null == _sv)
            return;
        _sv.setZOrderMediaOverlay(onTop);
    }

    /**
     * Changes the place where this Canvas is drawn relative to other views in the window.
     *
     * @param onTop Set canvas as the top of the view.
     */
    public void setZOrderOnTop(final boolean onTop) {
        if (null == _sv)
            return;
        _sv.setZOrderOnTop(onTop);
    }

    /**
     * Scaling, mirror and bounds are read here, so changes to those public fields apply only at
     * the next addSrc. FILL is passed to the renderer as SCALE_ASPECT_BALANCED.
     */
    private void enableRenderer() {
        RendererCommon.ScalingType stType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
        if (ScalingEnum.ASPECT_FIT == this.scaling)
            stType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
        else if (ScalingEnum.ASPECT_FILL == this.scaling)
            stType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
        else if (ScalingEnum.FILL == this.scaling)
            stType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;

        //make rendering surface
        if (false == _bAttached) {
            VideoRendererGui.setView(_sv, null);
            _bAttached = true;
        }
        // The first call creates the callbacks; later calls reuse them with the current bounds and
        // scaling.
        // The renderer takes the window as x, y, width and height, in percent.
        if (null == _cb) {
            _cb = VideoRendererGui.create(viewLeft, viewTop, viewRight - viewLeft, viewBottom - viewTop, stType, mirror);
        } else {
            VideoRendererGui.update(_cb, viewLeft, viewTop, viewRight - viewLeft, viewBottom - viewTop, stType, mirror);
        }
        if (null == _renderer)
            _renderer = new VideoRenderer(_cb);
        _sv.setVisibility(VISIBLE);
        // The surface is shown even when the stream is null or the index is out of range; then no
        // track is attached.
        if (null != _renderer && null != _ms && null != _ms.stream && 0 <= _iTrackNo && _ms.stream.videoTracks.size() > _iTrackNo) {
            VideoTrack vt = _ms.stream.videoTracks.get(_iTrackNo);
            if (null != vt) {
                vt.addRenderer(_renderer);
            }
        }
        // The source is kept, so that dispose() can still detach the renderer from its track.
    }

    /**
     * The renderer is detached and disposed only when the track is still found. Otherwise it is
     * kept and reused by the next enable.
     */
    private void disableRenderer() {
        if (null != _ms && null != _ms.stream && 0 <= _iTrackNo && _ms.stream.videoTracks.size() > _iTrackNo) {
            VideoTrack vt = _ms.stream.videoTracks.get(_iTrackNo);
            if (null != vt && null != this._renderer) {
                vt.removeRenderer(this._renderer);
                this._renderer.dispose();
                this._renderer = null;
            }
        }
        if (null != _cb)
            VideoRendererGui.reset(_cb);
        if (null != _sv)
            _sv.setVisibility(GONE);
        _ms = null;
        _iTrackNo = -1;
    }
}
