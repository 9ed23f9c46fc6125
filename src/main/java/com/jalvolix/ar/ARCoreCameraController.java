/*
 * Drives an ARCore session as a camera source for the rest of the engine. start picks a camera
 * configuration close to a preferred image size and opens the session. update is called repeatedly
 * on the thread that owns the GL context: it advances the session, caches pose and intrinsics,
 * copies the camera image into a reused YUV buffer and passes it to CameraController, with point
 * cloud and plane poses when there are any. The session, texture ids, pose matrix, intrinsic
 * array, tracking state and feature flags are shared between these calls, and the query methods
 * read what the latest update stored. stop tears the session down and leaves a flag that the next
 * update clears.
 */
package com.jalvolix.ar;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.ImageFormat;
import android.location.LocationManager;
import android.media.Image;
import android.opengl.GLES11Ext;
import android.os.Build;
import android.util.Log;
import android.util.Size;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Camera;
import com.google.ar.core.CameraConfig;
import com.google.ar.core.CameraConfigFilter;
import com.google.ar.core.CameraIntrinsics;
import com.google.ar.core.Config;
import com.google.ar.core.Frame;
import com.google.ar.core.Plane;
import com.google.ar.core.PointCloud;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingFailureReason;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.NotYetAvailableException;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;
import com.jalvolix.ar.util.Vector3f;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Vector;

import static android.opengl.GLES20.GL_CLAMP_TO_EDGE;
import static android.opengl.GLES20.GL_LINEAR;
import static android.opengl.GLES20.GL_TEXTURE_MAG_FILTER;
import static android.opengl.GLES20.GL_TEXTURE_MIN_FILTER;
import static android.opengl.GLES20.GL_TEXTURE_WRAP_S;
import static android.opengl.GLES20.GL_TEXTURE_WRAP_T;
import static android.opengl.GLES20.glBindTexture;
import static android.opengl.GLES20.glDeleteTextures;
import static android.opengl.GLES20.glGenTextures;
import static android.opengl.GLES20.glTexParameteri;

class ARCoreCameraController {

    private static final String TAG = "MaxstAR";
    /**
     * Written only by create, so it stays null on releases below Android N.
     */
    private static ARCoreCameraController instance = null;

    /**
     * Target image size that start passes, through startInternal, to getCameraConfigResolutions.
     */
    private int preferredWidth = 640;
    private int preferredHeight = 480;

    private int cameraId;
    private LocationManager locationManager;
    private String saveFolderName;

    private Session session = null;

    /**
     * Texture name handed to ARCore through setCameraTextureNames. A value of -1 means none is set
     * yet, which makes update call createTexture. It may also hold a name supplied from outside
     * through setCameraTexture.
     */
    private int[] arcoreTextureId = new int[1];
    /**
     * Stays -1 unless this class generated the texture itself.
     */
    private int[] createdTextureId = {-1};

    private final Object frameImageInUseLock = new Object();
    private final Object frameInUseLock = new Object();
    /**
     * Reused across frames: it only grows while the session lives, and stopThread drops it.
     */
    private byte[] yuvBuffer = null;

    /**
     * Set after the first frame of a session reports its intrinsics, and cleared by stopThread so
     * that a new session reads them again.
     */
    private boolean cameraIntrinsicInitialize = false;

    private float[] pointClouds;
    private int[] pointCloudIds;

    /**
     * Column-major 4x4 camera pose from Pose.toMatrix. It is all zeros whenever the camera is not
     * tracking.
     */
    private float[] cameraPoseMatrix = new float[16];

    private float[] invertPoseMatrix = new float[16];

    /**
     * Holds fx, fy, cx and cy at full image resolution, filled from the first frame of each
     * session.
     */
    private float[] intrinsic = new float[4];

    /**
     * Only TRACKING or STOPPED is ever stored here; any other ARCore state is stored as STOPPED.
     */
    private TrackingState tracking_state = TrackingState.STOPPED;
    /**
     * Follows tracking_state on every update and is read by getFusionTrackingState.
     */
    private TrackingState savedTracking_state = TrackingState.STOPPED;

    /**
     * cameraSize takes the intrinsics' image dimensions. cameraWidth and cameraHeight start from
     * the chosen config and are overwritten with those same dimensions on the first frame.
     */
    private CameraSize cameraSize = new CameraSize(0, 0);
    private int cameraWidth = -1;
    private int cameraHeight = -1;
    /**
     * Positions sampled along the camera path, used by updateTrigger.
     */
    private Vector<Vector3f> savedPositions = new Vector<>();
    private boolean isStop = false;
    private boolean isUpdate = false;

    private boolean isRecord = false;
    private int fps = 0;
    float floatFps = 0.0f;
    double saveTime = 0.0f;

    int saveTimeInterval = 0;
    int saveQueueCount = 0;
    private double send_latitude = 0.0;
    private double send_longitude = 0.0;
    private double send_altitude = 0.0;

    /**
     * Timestamp of the last frame that was processed; update drops any frame whose timestamp is
     * not newer.
     */
    private long lastImageTimeStamp = 0;
    private boolean isEnablePointCloud = false;

    private boolean isEnablePlane = false;
    /**
     * Becomes true the first time a tracking frame finds a plane. After that, a disabled plane
     * flag skips the plane query, and getFusionTrackingState can report 1.
     */
    private boolean isARFusionInitialized = false;


    /**
     * On Android N or later each call builds a fresh controller and replaces the shared one. Below
     * N nothing is assigned, so the result is null.
     */
    static ARCoreCameraController create() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            instance = new ARCoreCameraController();
        }

        return instance;
    }

    /**
     * Returns the controller stored by create, which need not be this object.
     */
    public ARCoreCameraController getInstance() {
        return instance;
    }

    /**
     * Returns UnknownError at once if a session already exists. Otherwise it builds and configures
     * a session, applies a camera config and resumes it. Any failure closes what was built through
     * stopThread and reports UnknownError, so the caller is left with a running session or none.
     */
    private int startInternal() {
        if (session != null) {
            return ResultCode.UnknownError.getValue();
        }

        if (session == null) {
            String message = null;
            Exception exception = null;
            // Clearing the id makes the first update generate a texture for the new session.
            arcoreTextureId[0] = -1;
            isStop = false;
            Context context;
            try {
                context = MaxstAR.getApplicationContext();

                if (context == null) {
                    Log.i(TAG, "Context Null");
                }

                session = new Session(/* context= */ context);

                if (session == null) {
                    Log.i(TAG, "Session Null");
                }

                Config config = session.getConfig();

                // Session.configure rejects a depth mode the device cannot run, so DISABLED is
                // used where AUTOMATIC is unsupported.
                if (session.isDepthModeSupported(Config.DepthMode.AUTOMATIC)) {
                    config.setDepthMode(Config.DepthMode.AUTOMATIC);
                } else {
                    config.setDepthMode(Config.DepthMode.DISABLED);
                }

                config.setFocusMode(Config.FocusMode.AUTO);
                // Enable latest camera image to get results as soon as possible.
                config.setUpdateMode(Config.UpdateMode.LATEST_CAMERA_IMAGE);
                config.setLightEstimationMode(Config.LightEstimationMode.ENVIRONMENTAL_HDR);

                if (session.isDepthModeSupported(Config.DepthMode.AUTOMATIC)) {
                    config.setDepthMode(Config.DepthMode.AUTOMATIC);
                } else {
                    config.setDepthMode(Config.DepthMode.DISABLED);
                }

                // Configure the session
                session.configure(config);

                // Build the filter for the camera config params
                // List all supported camera configs
                CameraConfigFilter filter = new CameraConfigFilter(session).setTargetFps(EnumSet.of(CameraConfig.TargetFps.TARGET_FPS_30, CameraConfig.TargetFps.TARGET_FPS_60));
                // Only configs that can run at 30 or 60 fps are listed.
                List<CameraConfig> cameraConfigs = session.getSupportedCameraConfigs(filter);

                Log.i(TAG, "Size of supported CameraConfigs list is " + cameraConfigs.size());
                for (int i = 0; i < cameraConfigs.size(); i++) {
                    Log.i(TAG, "Image Size " + cameraConfigs.get(i).getImageSize());
                }
                Log.i(TAG, "Preferred Size : " + preferredWidth + "," + preferredHeight);
                // An empty list makes the chooser return null. The getImageSize call then throws,
                // and the catch-all below turns that into a failed start.
                CameraConfig preferConfig = getCameraConfigResolutions(preferredWidth, preferredHeight, cameraConfigs.toArray(new CameraConfig[cameraConfigs.size()]));
                Size imageSize = preferConfig.getImageSize();
                Log.i(TAG, "Selected Camera Image Size" + imageSize);
                Log.i(TAG, "Selected Camera FPS" + preferConfig.getFpsRange());
                // These sizes hold until the first update replaces them with the intrinsics'
                // dimensions.
                cameraWidth = imageSize.getWidth();
                cameraHeight = imageSize.getHeight();
                // ARCore accepts a camera config only while the session is paused, so this comes
                // before the first resume below.
                session.setCameraConfig(preferConfig);
            } catch (UnavailableApkTooOldException e3) {
                message = "Please update ARCore";
                exception = e3;
            } catch (UnavailableSdkTooOldException e4) {
                message = "Please update this app";
                exception = e4;
            } catch (UnavailableDeviceNotCompatibleException e5) {
                message = "This device does not support AR";
                exception = e5;
            } catch (Exception e) {
                message = "Failed to create AR session";
                exception = e;
            }

            // Each catch branch sets message, so a non-null value means setup failed. stopThread
            // then pauses and closes any session that was built.
            if (message != null) {
                Log.i(TAG, message + " : " + exception.getMessage());
                stopThread();
                return ResultCode.UnknownError.getValue();
            }
        }

        // A camera that cannot be taken drops the session, so a later start can try again.
        try {
            session.resume();
            session.pause();
            session.resume();
        } catch (CameraNotAvailableException e) {
            stopThread();
            return ResultCode.UnknownError.getValue();
        }

        Log.i(TAG, "Android ARCoreCamera start done");
        return ResultCode.Success.getValue();
    }

    /**
     * Stores the camera id and preferred size even when a session is already open. In that case
     * CameraAlreadyOpened is returned and the new size takes effect only at the next successful
     * start.
     */
    public int start(int cameraId, int preferredWidth, int preferredHeight) {
        this.cameraId = cameraId;
        this.preferredWidth = preferredWidth;
        this.preferredHeight = preferredHeight;

        if (session != null) {
            return ResultCode.CameraAlreadyOpened.getValue();
        }

        return startInternal();
    }

    /**
     * stopThread pauses and drops the session at once. isStop then makes the next update() call
     * stopThread again, which clears the flag; a start before that update clears it too.
     */
    public void stop() {
        stopThread();
        isStop = true;
        isRecord = false;
        fps = 0;
        floatFps = 0;
        saveTime = 0;
        saveTimeInterval = 0;
        saveQueueCount = 0;
        isEnablePointCloud = false;
        isEnablePlane = false;
        isARFusionInitialized = false;
    }

    /**
     * With no session this only clears isStop. Otherwise it closes the session and resets the
     * per-session state: the texture id, the intrinsics flag and the YUV buffer. glDeleteTextures
     * acts on the GL context current on the calling thread, so this belongs on the thread that
     * runs update.
     */
    private void stopThread() {
        if (session != null) {
            session.pause();
            session.close();
            session = null;
            // Only a texture made by createTexture is deleted, not one set by setCameraTexture.
            if (createdTextureId[0] != -1) {
                glDeleteTextures(1, createdTextureId, 0);
                createdTextureId[0] = -1;
            }
            cameraIntrinsicInitialize = false;
            arcoreTextureId[0] = -1;
            yuvBuffer = null;
        }
        isStop = false;
    }


    /**
     * Generates a texture only when none is set and records it as owned. It then binds the texture
     * to GL_TEXTURE_EXTERNAL_OES, the target ARCore streams camera images into, with edge clamping
     * and linear filtering.
     */
    private void createTexture() {
        if (arcoreTextureId[0] == -1) {
            int[] textures = new int[1];
            glGenTextures(1, textures, 0);
            arcoreTextureId[0] = textures[0];
            createdTextureId[0] = textures[0];
        }

        glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, arcoreTextureId[0]);
        glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_S,
                GL_CLAMP_TO_EDGE);
        glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_T,
                GL_CLAMP_TO_EDGE);
        glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GL_TEXTURE_MAG_FILTER, GL_LINEAR);
    }

    /**
     * A name given here makes update skip createTexture, and stopThread leaves that texture
     * undeleted.
     */
    public void setCameraTexture(int textureName) {
        this.arcoreTextureId[0] = textureName;
    }

    public int getCameraTexture() {
        return this.arcoreTextureId[0];
    }

    public int getCameraWidth() {
        return cameraWidth;
    }

    public int getCameraHeight() {
        return cameraHeight;
    }

    /**
     * Leaves saveTime and the queue counters untouched; stop resets those as well.
     */
    public void stopRecord() {
        isRecord = false;
        fps = 0;
    }

    public void setEnablePointCloud(boolean enable) {
        isEnablePointCloud = enable;
    }

    public void setEnablePlane(boolean enable) {
        isEnablePlane = enable;
    }

    /**
     * Returns early when a stop is pending or no session exists. Otherwise it sets the texture and
     * advances the session, then drops frames that are not newer than the last one. For a new
     * frame it reads the intrinsics once per session, then the pose, then the camera image, and
     * forwards them. Any exception is logged and only that frame is lost; the session stays open.
     */
    public void update(boolean videoBackgroundEnable) {
        if (isStop) {
            stopThread();
            return;
        }

        if (session == null) {
            return;
        }

        if (arcoreTextureId[0] < 0) {
            createTexture();
        }

        try {
            isUpdate = true;
            // ARCore writes the camera image into this texture, so the name is set before every
            // update in case setCameraTexture changed it.
            session.setCameraTextureNames(arcoreTextureId);
            Frame frame = session.update();
            long imageTimestamp = frame.getTimestamp();
            // With LATEST_CAMERA_IMAGE, an update that finds no new image returns a frame carrying
            // the previous timestamp; such repeats end here.
            if (lastImageTimeStamp >= imageTimestamp) {
                return;
            }
            lastImageTimeStamp = imageTimestamp;
            getPointCloud(frame);
            Camera camera = frame.getCamera();
            if (!cameraIntrinsicInitialize) {
                CameraIntrinsics cameraIntrinsics = camera.getImageIntrinsics();

                int[] textureSize = cameraIntrinsics.getImageDimensions();
                float[] focalLength = cameraIntrinsics.getFocalLength();
                float[] principalPoint = cameraIntrinsics.getPrincipalPoint();

                int width = textureSize[0];
                int height = textureSize[1];
                cameraSize.width = width;
                cameraSize.height = height;

                final float fx = focalLength[0];
                final float fy = focalLength[1];
                final float cx = principalPoint[0];
                final float cy = principalPoint[1];
                intrinsic[0] = fx;
                intrinsic[1] = fy;
                intrinsic[2] = cx;
                intrinsic[3] = cy;
                // Scales the calibration to a width of 640 or 720 when the width divides evenly.
                // For example, 1920x1080 gives rate 3, so 640x360 with fx/3. 1440x1080 is no
                // multiple of 640 but is one of 720, so rate 2 gives 720x540. A width of 1000
                // divides by neither and keeps rate 1.
                int downsampleRate = 1;

                if (width % 640 == 0) {
                    downsampleRate = width / 640;
                } else if (width % 720 == 0) {
                    downsampleRate = width / 720;
                }

                CameraDevice.getInstance().setCalibrationData(width / downsampleRate, height / downsampleRate,
                        fx / downsampleRate, fy / downsampleRate, cx / downsampleRate, cy / downsampleRate);
                cameraIntrinsicInitialize = true;
                cameraWidth = width;
                cameraHeight = height;
            }

            TrackingState tracking_state = camera.getTrackingState();
            TrackingFailureReason trackingFailureReason = camera.getTrackingFailureReason();

            // The local tracking_state shadows the field. The later check on it in this method
            // also uses the local value, so there every state other than TRACKING counts as not
            // tracking.
            if (tracking_state == TrackingState.TRACKING) {
                Pose cameraPose = camera.getPose();
                cameraPose.toMatrix(cameraPoseMatrix, 0);
                this.tracking_state = TrackingState.TRACKING;
            } else {
                this.tracking_state = TrackingState.STOPPED;
                Arrays.fill(cameraPoseMatrix, 0);
            }

            if (savedTracking_state != this.tracking_state) {
                savedTracking_state = this.tracking_state;
            }

            switch (trackingFailureReason) {
                case NONE:
                    break;
                case INSUFFICIENT_LIGHT:
                    break;
                case BAD_STATE:
                    break;
                case EXCESSIVE_MOTION:
                break;
                case INSUFFICIENT_FEATURES:
                    break;
                case CAMERA_UNAVAILABLE:
                    break;
            }

            // colorFormat stays NONE, and w and h stay 0, only when no image is acquired, and in
            // that case nothing is forwarded.
            ColorFormat colorFormat = ColorFormat.NONE;
            int h = 0;
            int w = 0;

            boolean isAcquire = true;
            // try-with-resources closes the image so that ARCore can reuse it.
            // NotYetAvailableException means there is no CPU image for this frame yet; the frame
            // is then skipped, although its pose has already been stored.
            try (Image image = frame.acquireCameraImage()) {
                // The thrown exception reaches the outer catch, which logs it and drops the frame.
                if (image.getFormat() != ImageFormat.YUV_420_888) {
                    throw new IllegalArgumentException(
                            "Expected image in YUV_420_888 format, got format " + image.getFormat());
                }

                colorFormat = ColorFormat.YUV420_888;
                ByteBuffer buffer;

                Image.Plane planeY = image.getPlanes()[0];
                // Sizes are read with remaining() before any get, because get advances the buffer
                // position.
                int bufferSizeY = planeY.getBuffer().remaining();
                Image.Plane planeCB = image.getPlanes()[1];
                Image.Plane planeCR = image.getPlanes()[2];
                int bufferSizeCR = planeCR.getBuffer().remaining();
                int bufferSizeCB = planeCB.getBuffer().remaining();
                int airAlignment = (bufferSizeY / 2) - bufferSizeCR > 0 ? (bufferSizeY / 2) - bufferSizeCR : 0;

                // The buffer holds Y, then plane 1, then plane 2, back to back. For example,
                // remaining sizes of 307200, 153599 and 153599 need 614398 bytes, so a missing or
                // shorter buffer is replaced by one of 614498. A later frame of equal size reuses
                // it.
                if (yuvBuffer == null || (yuvBuffer.length < bufferSizeY + bufferSizeCB + bufferSizeCR)) {
                    yuvBuffer = new byte[bufferSizeY + bufferSizeCB + bufferSizeCR + 100];
                }

                buffer = planeY.getBuffer();
                buffer.get(yuvBuffer, 0, bufferSizeY);

                if (image.getFormat() == ImageFormat.YUV_420_888) {
                    colorFormat = ColorFormat.YUV420_888;
                    buffer = planeCB.getBuffer();
                    buffer.get(yuvBuffer, bufferSizeY, bufferSizeCB);
                    buffer = planeCR.getBuffer();
                    buffer.get(yuvBuffer, bufferSizeY + bufferSizeCB, bufferSizeCR);
                } else {
                    colorFormat = ColorFormat.YUV420;
                    buffer = planeCR.getBuffer();
                    buffer.get(yuvBuffer, bufferSizeY, bufferSizeCR);
                    buffer = planeCB.getBuffer();
                    buffer.get(yuvBuffer, bufferSizeY + bufferSizeCR + airAlignment, bufferSizeCB);
                }

                h = image.getHeight();
                w = image.getWidth();
            } catch (NotYetAvailableException e) {
                isAcquire = false;
            }
            // The grayscale call needs tracking, but the fusion call below only needs an acquired
            // image.
            if (isAcquire) {
                int point_id_size = 0;
                int point_cloud_size = 0;
                float[] point_clouds = null;
                int[] point_cloud_ids = null;
                boolean exist_point_cloud = false;
                if (tracking_state == TrackingState.TRACKING) {

                    if (isEnablePointCloud) {
                        // ARCore packs four floats per point (x, y, z, confidence), so
                        // point_cloud_size is four times point_id_size. The point cloud is closed
                        // when the block ends.
                        try (PointCloud pointCloud = frame.acquirePointCloud()) {
                            IntBuffer point_ids;
                            point_ids = pointCloud.getIds();
                            point_id_size = point_ids.limit();
                            point_cloud_ids = new int[point_id_size];
                            if (point_id_size > 0) {
                                exist_point_cloud = true;
                                point_ids.get(point_cloud_ids);
                                FloatBuffer point_cloud = pointCloud.getPoints();
                                point_cloud_size = point_cloud.limit();

                                point_clouds = new float[point_cloud_size];
                                point_cloud.get(point_clouds);
                            }
                        }
                    }
                    float[] plane_pos = null;
                    int plane_size = 0;
                    // Planes are queried while the flag is enabled, and also while it is disabled
                    // until the first plane has been found.
                    if (!isEnablePlane && isARFusionInitialized) {
                        plane_size = 0;
                    } else {
                        Collection<Plane> planes = session.getAllTrackables(Plane.class);
                        plane_size = planes.size();
                        if (plane_size > 0) {
                            // Room is made for every plane, but skipped planes write nothing, so
                            // plane_size becomes the count of planes written.
                            plane_pos = new float[plane_size * 16];
                            int index = 0;
                            for (Plane plane : planes) {
                                // A plane is kept if it is tracking or has been merged into
                                // another plane.
                                if (plane.getTrackingState() != TrackingState.TRACKING && plane.getSubsumedBy() == null) {
                                    continue;
                                }

                                Pose valueMatrix = plane.getCenterPose();
                                float[] value = new float[16];
                                valueMatrix.toMatrix(value, 0);
                                System.arraycopy(value, 0, plane_pos, index, value.length);
                                index += 16;
                            }
                            // For example, three planes where one is neither tracking nor subsumed
                            // leave index at 32, so plane_size becomes 2 and the last 16 floats
                            // stay zero.
                            plane_size = index / 16;
                            isARFusionInitialized = true;
                        }
                    }
                    // Sends only the first w*h bytes, the Y plane, labelled GRAY8, together with
                    // pose and intrinsics. The longer call is used when there is at least one
                    // point or one plane to add.
                    if (exist_point_cloud || plane_size > 0) {
                        CameraController.setNewCameraFrameAndPoseAndIntrinsicAndPointCloudAndPlaneAndTimestamp(yuvBuffer, w * h, w, h, ColorFormat.GRAY8.getValue(), cameraPoseMatrix, intrinsic,
                                point_clouds, point_cloud_ids, point_id_size, plane_pos, plane_size, imageTimestamp);
                    } else {
                        CameraController.setNewCameraFrameAndPoseAndIntrinsicAndTimestamp(yuvBuffer, w * h, w, h, ColorFormat.GRAY8.getValue(), cameraPoseMatrix, intrinsic, imageTimestamp);
                    }
                }
                if (yuvBuffer != null) {
                    // The fusion call gets the whole buffer, spare bytes included, with its YUV
                    // format. It runs whether or not the camera is tracking, and when it is not,
                    // the pose passed is all zeros.
                    CameraController.setNewFusionCameraFrameAndPoseAndTimestamp(yuvBuffer, yuvBuffer.length, w, h, colorFormat.getValue(), cameraPoseMatrix, imageTimestamp);
                }
            }

            isUpdate = false;

            // If isStop was set while this frame ran, the session is torn down now instead of on
            // the next call.
            if (isStop) {
                stopThread();
            }
        } catch (Exception e) {
            isUpdate = false;
            Log.e(TAG, "Exception on the OpenGL thread", e);
        }
    }

    boolean checkMemoryUsage() {
        Context appContext = MaxstAR.getApplicationContext();
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memoryInfo);
        // True when free memory is under 85 percent of the total. For example, 2 GB free of 4 GB
        // gives 50, so true; 3.6 GB free of 4 GB gives 90, so false.
        boolean isMemoryAlert = ((double) memoryInfo.availMem / (double) memoryInfo.totalMem) * 100 < 85;

        return isMemoryAlert;
    }

    /**
     * Reads a column-major pose: indices 12 to 14 are the position and 8 to 10 the third rotation
     * column. A position is stored when the list is empty or when it lies more than 0.1 from the
     * last stored one. Once the stored path exceeds 2.0, an angle between that column and world up
     * strictly between 30 and 120 degrees clears the history. The result is false on every path.
     */
    boolean updateTrigger(float[] pose, TrackingState tracking_state) {
        if (tracking_state != TrackingState.TRACKING) {
            return false;
        }

        Vector3f curr_pos = new Vector3f(pose[12], pose[13], pose[14]);
        if (savedPositions.size() > 0) {
            double DiffDistance = getDistance(savedPositions.lastElement(), curr_pos);

            if (DiffDistance > 0.1) {
                savedPositions.add(curr_pos);
            }
        } else {
            savedPositions.add(curr_pos);
        }

        float AllDiffDistance = getAllDistacne(savedPositions);
        if (AllDiffDistance > 2.0) {
            Vector3f avr_vector = new Vector3f(pose[8], pose[9], pose[10]);

            Vector3f vec_y = new Vector3f(0.0f, 1.0f, 0.0f);
            // acos reads the dot product as a cosine, which holds because a rotation column and
            // (0,1,0) both have unit length. A horizontal axis gives 90 degrees.
            double angleDegree = Math.acos(avr_vector.dotProduct(vec_y)) * 180.0f / Math.PI;
            Log.i(TAG, "" + angleDegree);

            if (angleDegree < 120 && angleDegree > 30) {
                savedPositions.clear();
            }
        }

        return false;
    }

    float getDistance(Vector3f v1, Vector3f v2) {
        float dx = v1.x() - v2.x();
        float dy = v1.y() - v2.y();
        float dz = v1.z() - v2.z();
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Sums the gaps between consecutive samples. For example, (0,0,0), (0.3,0,0), (0.3,0.4,0)
     * gives 0.3 + 0.4 = 0.7. Fewer than two samples give 0.
     */
    float getAllDistacne(Vector<Vector3f> _savedPoses) {
        float sum = 0.0f;
        for (int i = 1; i < _savedPoses.size(); i++) {
            Vector3f previous = _savedPoses.get(i - 1);
            Vector3f current = _savedPoses.get(i);
            sum += getDistance(previous, current);
        }

        return sum;
    }

    int getWidth() {
        return cameraSize.width;
    }

    int getHeight() {
        return cameraSize.height;
    }

    /**
     * Returns the centre pose of the first plane that is tracking or subsumed. With no such plane,
     * or no session, it returns a zero matrix.
     */
    float[] getPlaneMatrix() {
        float[] v = new float[16];
        if (session != null) {
            Collection<Plane> planes = session.getAllTrackables(Plane.class);
            for (Plane plane : planes) {
                if (plane.getTrackingState() == TrackingState.TRACKING || plane.getSubsumedBy() != null) {
                    Pose valueMatrix = plane.getCenterPose();
                    float[] value = new float[16];
                    valueMatrix.toMatrix(value, 0);
                    v = value.clone();
                    break;
                }
            }
        }

        return v;
    }

    /**
     * Overwrites pointClouds and pointCloudIds only when the frame has points, so otherwise they
     * keep earlier data. Any exception is logged and leaves both arrays as they were.
     */
    void getInterPointCloud(Frame frame) {
        if (session != null) {
            try (PointCloud pointCloudFrame = frame.acquirePointCloud()) {
                int point_cloud_size = pointCloudFrame.getPoints().remaining() / 3;
                if (point_cloud_size > 0) {
                    FloatBuffer point_cloud_pos = pointCloudFrame.getPoints();
                    int numFloats = point_cloud_pos.limit();
                    pointClouds = new float[numFloats];
                    point_cloud_pos.get(pointClouds);

                    IntBuffer point_ids = pointCloudFrame.getIds();
                    int idSize = point_ids.limit();
                    pointCloudIds = new int[idSize];
                    point_ids.get(pointCloudIds);
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception on the OpenGL thread", e);
            }
        }

    }

    void getPointCloud(Frame frame) {
    }

    boolean isFusionSupported() {
        Context applicationContext = MaxstAR.getApplicationContext();

        // Only SUPPORTED_INSTALLED gives true. Every other result, including the transient unknown
        // states, gives false.
        ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(applicationContext);
        if (availability == ArCoreApk.Availability.SUPPORTED_INSTALLED) {
            return true;
        }

        return false;
    }

    int getFusionTrackingState() {
        // Gives 1 only when the last frame was tracking and a plane has been found at least once;
        // otherwise -1.
        if (savedTracking_state == TrackingState.TRACKING && isARFusionInitialized) {
            return 1;
        } else {
            return -1;
        }
    }


    float[] getFusionCameraIntrinsic() {
        // Returns the field array itself, at full resolution; only CameraDevice receives the
        // downsampled values.
        return intrinsic;
    }

    /**
     * First looks for a config whose image and texture both match the requested size exactly.
     * Failing that, it takes the smallest image width and the last index after 0 whose image width
     * equals the request, with 0 as the default. Returns null for an empty array.
     */
    CameraConfig getCameraConfigResolutions(int width, int height, CameraConfig[] configs){
        if (configs.length == 0) {
            return null;
        }
        int min = 0;
        int width_texture = 0;
        int height_texture = 0;
        int width_image = 0;
        int height_image = 0;
        for (int i = 0; i < configs.length; i++) {
            width_texture = configs[i].getTextureSize().getWidth();
            height_texture = configs[i].getTextureSize().getHeight();
            width_image = configs[i].getImageSize().getWidth();
            height_image = configs[i].getImageSize().getHeight();
            if(width_texture == width_image){
                if(width == width_texture && height == height_image){
                    if(height == height_texture){
                        Log.i("Maxst",""+height);
                        return configs[i];
                    }
                }
            }
        }
        min = configs[0].getImageSize().getWidth();
        int min_index = 0;
        int max_index = 0;
        for (int i = 1; i < configs.length; i++) {
            int int_width = configs[i].getImageSize().getWidth();
            if(int_width < min){
                min = int_width;
                min_index = i;
            }
            if(width == int_width){
                max_index = i;
            }
        }
        // For example, a request of 640 against widths 1920, 640 and 1280 with no exact match
        // gives min 640 and max_index 1, so the 640 config is chosen. A request of 800 against
        // 1920, 1280 and 640 gives min 640 but no width match, so configs[0] is returned. A
        // request of 320 is below every width, so the smallest config wins.
        return min <= width ? configs[max_index] : configs[min_index];
    }
}
