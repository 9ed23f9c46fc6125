/*
 * Wraps a CameraController and forwards camera operations to its UvcCamera, choosing the behaviour
 * from the device model string that session.deviceSystem reports. Only the "Interface" model does
 * real work. "Standalone" returns -1 or does nothing, and any other model logs a warning, except
 * that the stop methods and setDefaultCameraProperty treat "Unknown" the same as "Interface".
 * Every public method first returns -1, or simply returns, when session is null, so a finalized or
 * empty wrapper fails quietly. The preview surface, the data callback, and the format, size and
 * frame rate set by setProperty must be set before startCapture. startPreview succeeds only after
 * capture has started and a preview destination exists.
 */
package com.epson.moverio.hardware.camera;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.epson.moverio.hardware.usb.UvcCamera;
import com.epson.moverio.library.CaptureEngine;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/** @cond AMS 共通仕様
  カメラを制御するためのインターフェイスクラス
  @~english 
  Interface class to control camera
  @~japanese 
  カメラを制御するためのインターフェイスクラス
  @~
  @endcond
 */
public class CameraDevice {

    /** @cond AMS 共通仕様
      コンストラクタ。渡されたコントローラのみを保持する
      @param session
          操作対象のコントローラ
      @~english 
      CameraDevice constructor. Only the given controller is kept.
      @param session
          Controller to operate on
      @~japanese 
      コンストラクタ。渡されたコントローラのみを保持する
      @param session
          操作対象のコントローラ
      @~
      @endcond
     */
    public CameraDevice(Context context, CaptureStateCallback2 stateCallback, CaptureDataCallback dataCallback,
                        SurfaceHolder surfaceHolder, CameraController session) {

        // Only session is kept. The context, both callbacks and surfaceHolder take no effect here,
        // so a data callback or a preview surface has to be registered through
        // setCaptureDataCallback or setPreviewSurface on this object.
        this.session = session;
    }

    /** @cond AMS 共通仕様
      コンストラクタ。渡されたコントローラのみを保持する
      @param session
          操作対象のコントローラ
      @~english 
      CameraDevice constructor. Only the given controller is kept.
      @param session
          Controller to operate on
      @~japanese 
      コンストラクタ。渡されたコントローラのみを保持する
      @param session
          操作対象のコントローラ
      @~
      @endcond
     */
    public CameraDevice(Context context, CaptureStateCallback stateCallback, CaptureDataCallback dataCallback,
                        SurfaceHolder surfaceHolder, CameraController session) {

        // As in the other constructor, only session is stored and every other argument is ignored.
        this.session = session;
    }

    /** ファイナライザ */
    @Override
    public void finalize() throws Throwable {
        // The superclass finalizer runs first, and session is cleared even if it throws. Any later
        // call on this object then takes the null-session path and returns -1 or does nothing.
        try {
            super.finalize();
        } finally {
            // 現状、ブランク値設定
            session = null;
        }
    }

    /** @cond AMS 共通仕様
      カメラのプロパティ情報を取得する
      @return カメラのプロパティ情報
      @~english 
      Get property information of camera
      @return property information of camera
      @~japanese 
      カメラのプロパティ情報を取得する
      @return カメラのプロパティ情報
      @~
      @endcond
     */
    public CameraProperty getProperty() {
        // Returns null instead of throwing when no controller is held, so callers must check the
        // result before using it.
        if (session == null) {
            return null;
        }

        CameraProperty cameraProperty = null;

        // Only "Interface" yields a property object. "Standalone" and unrecognised models both
        // return null, and the latter also logs a warning.
        switch (session.deviceSystem.getDeviceModel()) {
            case "Standalone":
                // 何もしない
                break;

            case "Interface":
                cameraProperty = session.getCameraProperty();
                break;

            default:
                Log.w(session.logTag, "Unknown model.");
                break;
        }

        return cameraProperty;
    }

    /** @cond AMS 共通仕様
      カメラのプロパティ情報を設定する
      @param cameraCaptureParameter
          設定するカメラのプロパティ情報
      @return 成功/失敗の戻り値(0は成功、-1は失敗)
      @~english 
      Set camera property information
      @param cameraCaptureParameter
          property information of camera
      @return Success/failed (0 is success, -1 is failed)
      @~japanese 
      カメラのプロパティ情報を設定する
      @param cameraCaptureParameter
          設定するカメラのプロパティ情報
      @return 成功/失敗の戻り値(0は成功、-1は失敗)
      @~interface_instruction 
      撮影中はフォーマット、撮影サイズ、フレームレートを変更できません。
      @~
      @endcond
     */
    public int setProperty(CameraProperty cameraCaptureParameter) {
        // Validation runs to the end before anything is written to the device, so a rejected
        // property changes no camera setting. Every rejection returns -1 after logging the
        // specific cause and then "Invalid CameraProperty.".
        if (session == null) {
            return -1;
        }

        String deviceModel = session.deviceSystem.getDeviceModel();
        if (cameraCaptureParameter == null) {
            Log.e(session.logTag, "Argument error.(" + cameraCaptureParameter + ")");
            return -1;
        }
        // 現在カメラが閉じている
        boolean cameraClosed = (session.uvcControl.cameraControl == null);
        if (cameraClosed) {
            Log.e(session.logTag, "Already camera control is closed.");
            return -1;
        }

        // 指定された設定値が妥当か確認する
        boolean isValidProperty = false;
        // 撮影中は、フォーマット・サイズ・フレームレートを変更しない
        if (session.uvcControl.isCapturing()
                && (!session.uvcControl.getCaptureDataFormat().equals(cameraCaptureParameter.getCaptureDataFormat())
                || !Arrays.equals(session.uvcControl.getCaptureSize(), cameraCaptureParameter.getCaptureSize())
                || session.uvcControl.getCaptureFps() != cameraCaptureParameter.getCaptureFps())) {
            // The test fails only when the format, the size or the fps differs from the running
            // capture. A property that keeps all three passes and goes on to validation, so
            // settings such as brightness or gain can still be changed while capturing.
            Log.e(session.logTag, "Not be changed capture size or frame rate. Because while capturing.");
        } else {
            // 対応しているフォーマット種別か確認
            String captureFormat = cameraCaptureParameter.getCaptureDataFormat();
            boolean isSupportedFormat = false;
            // Exact, case-sensitive string match against each supported format. If the supported
            // list is empty, every format is rejected.
            for (String supportedCaptureFormat : session.getSupportedFormats()) {
                if (supportedCaptureFormat.equals(captureFormat)) {
                    isSupportedFormat = true;
                }
            }
            if (!isSupportedFormat) {
                Log.e(session.logTag, "Not supported capture format.");
            } else {
                // 対応している撮影情報か確認
                String format = cameraCaptureParameter.getCaptureDataFormat();
                int[] size = cameraCaptureParameter.getCaptureSize();
                int fps = cameraCaptureParameter.getCaptureFps();
                // Each row from getCaptureModes is read as {width, height, fps}. For example, size
                // {1280, 720} with fps 30 matches only a row [1280, 720, 30], and a mismatch in
                // any one of the three fields rejects the property. The size array must have at
                // least two elements.
                List<int[]> captureModes = session.getSupportedRanges(format);
                boolean isSupportedCaptureInfo = false;
                for (int i = 0; i < captureModes.size(); i++) {
                    if ((captureModes.get(i)[0] == size[0]) && (captureModes.get(i)[1] == size[1]) &&
                            (captureModes.get(i)[2] == fps)) {
                        isSupportedCaptureInfo = true;
                        break;
                    }
                }
                // From here the checks form a single else-if chain, so only the first failing
                // field is logged. Exposure mode must be exactly "auto" or "manual".
                if (!isSupportedCaptureInfo) {
                    Log.e(session.logTag, "Not supported capture info.");
                } else if (!(cameraCaptureParameter.getExposureMode().equals("auto") || cameraCaptureParameter.getExposureMode().equals("manual"))) {
                    Log.e(session.logTag, "CameraProperty is bad! (Exposure mode:" + cameraCaptureParameter.getExposureMode() + ")");
                } else {
                    // 指定された設定値が範囲内か確認する
                    int exposureStepMin = session.exposureRanges.get(session.deviceSystem.getProductName())[0];
                    // The allowed exposure-step range comes from session.exposureRanges, keyed
                    // by product name, and not from the min and max inside the property. The range
                    // is looked up even in auto mode, but it is only enforced in manual mode.
                    int exposureStepMax = session.exposureRanges.get(session.deviceSystem.getProductName())[1];
                    // The bounds are inclusive. For example, with a range of [-3, 3], step 3
                    // passes and step 4 is rejected.
                    if (cameraCaptureParameter.getExposureMode().equals("manual") &&
                            (cameraCaptureParameter.getExposureStep() < exposureStepMin || exposureStepMax < cameraCaptureParameter.getExposureStep())) {
                        Log.e(session.logTag, "CameraProperty is bad! (Exposure step:" + cameraCaptureParameter.getExposureStep() + ")");
                    } else if (cameraCaptureParameter.getBrightness() < cameraCaptureParameter.getBrightnessMin() ||
                            cameraCaptureParameter.getBrightnessMax() < cameraCaptureParameter.getBrightness()) {
                        // Brightness, sharpness and gain are checked inclusively against the
                        // minimum and maximum stored in the same CameraProperty. These checks are
                        // only as strict as the limits the caller left in those fields: with min 0
                        // and max 10, a value of 10 passes and 11 fails.
                        Log.e(session.logTag, "CameraProperty is bad! (Brightness:" + cameraCaptureParameter.getBrightness() + ")");
                    } else if (cameraCaptureParameter.getSharpness() < cameraCaptureParameter.getSharpnessMin() ||
                            cameraCaptureParameter.getSharpnessMax() < cameraCaptureParameter.getSharpness()) {
                        Log.e(session.logTag, "CameraProperty is bad! (Sharpness:" + cameraCaptureParameter.getSharpness() + ")");
                    } else if (cameraCaptureParameter.getGain() < cameraCaptureParameter.getGainMin() ||
                            cameraCaptureParameter.getGainMax() < cameraCaptureParameter.getGain()) {
                        Log.e(session.logTag, "CameraProperty is bad! (Gain:" + cameraCaptureParameter.getGain() + ")");
                    } else if (!cameraCaptureParameter.getWhiteBalanceMode().equals("auto") &&
                            !cameraCaptureParameter.getWhiteBalanceMode().equals("cloudy-daylight") &&
                            !cameraCaptureParameter.getWhiteBalanceMode().equals("daylight") &&
                            !cameraCaptureParameter.getWhiteBalanceMode().equals("fluorescent") &&
                            !cameraCaptureParameter.getWhiteBalanceMode().equals("incandescent") &&
                            !cameraCaptureParameter.getWhiteBalanceMode().equals("twilight") &&
                            !cameraCaptureParameter.getWhiteBalanceMode().equals("manual")) {
                        // Only these seven white balance strings pass, compared case-sensitively.
                        Log.e(session.logTag, "CameraProperty is bad! (White balance mode:" + cameraCaptureParameter.getWhiteBalanceMode() + ")");
                    } else if (cameraCaptureParameter.getWhiteBalanceMode().equals("manual") &&
                            (cameraCaptureParameter.getWhiteBalanceTemperature() < cameraCaptureParameter.getWhiteBalanceTemperatureMin() ||
                                    cameraCaptureParameter.getWhiteBalanceTemperatureMax() < cameraCaptureParameter.getWhiteBalanceTemperature())
                            ) {
                        // The colour temperature is range-checked only in manual mode. The preset
                        // modes get a fixed temperature in the apply step below, so any
                        // temperature they carry is ignored.
                        Log.e(session.logTag, "CameraProperty is bad! (White balance temperature:" + cameraCaptureParameter.getWhiteBalanceTemperature() + ")");
                    } else if (!cameraCaptureParameter.getSupportedPowerLineFrequencyControlMode().contains(cameraCaptureParameter.getPowerLineFrequencyControlMode())) {
                        // The power line frequency, focus and indicator modes are each validated
                        // by membership in a supported list that the property itself carries.
                        Log.e(session.logTag, "CameraProperty is bad! (Power line frequency mode:" + cameraCaptureParameter.getPowerLineFrequencyControlMode() + ")");
                    } else if (!cameraCaptureParameter.getSupportedFocusMode().contains(cameraCaptureParameter.getFocusMode())) {
                        Log.e(session.logTag, "CameraProperty is bad! (Focus mode:" + cameraCaptureParameter.getFocusMode() + ")");
                    } else if (cameraCaptureParameter.getFocusMode().equals("manual") &&
                            (cameraCaptureParameter.getFocusDistance() < cameraCaptureParameter.getFocusDistanceMin() ||
                                    cameraCaptureParameter.getFocusDistanceMax() < cameraCaptureParameter.getFocusDistance())) {
                        Log.e(session.logTag, "CameraProperty is bad! (Focus:" + cameraCaptureParameter.getFocusDistance() + ")");
                    } else if (!cameraCaptureParameter.getSupportedIndicatorMode().contains(cameraCaptureParameter.getIndicatorMode())) {
                        Log.e(session.logTag, "CameraProperty is bad! (Indicator mode:" + cameraCaptureParameter.getIndicatorMode() + ")");
                    } else {
                        // This is the only place isValidProperty becomes true, so reaching it
                        // means every check above passed.
                        isValidProperty = true;
                    }
                }
            }
        }

        if (!isValidProperty) {
            Log.e(session.logTag, "Invalid CameraProperty.");
            return -1;
        }

        // Device writes happen only after validation, and the model string used here was read
        // before validation started.
        switch (deviceModel) {
            case "Standalone":
                // 何もしない
                return -1;

            case "Interface":
                if (session.uvcControl == null) {
                    // UVCカメラを使用できない場合
                    Log.w(session.logTag, "Can not use uvc control.");
                } else {
                    try {
                        // The settings are written one after another with no rollback. If a setter
                        // throws IOException, the settings already written stay in effect, the
                        // remaining setters are skipped, and the method returns -1.
                        session.uvcControl.setCaptureSize(cameraCaptureParameter.getCaptureSize()[0], cameraCaptureParameter.getCaptureSize()[1]);
                        session.uvcControl.setCaptureFps(cameraCaptureParameter.getCaptureFps());

                        session.uvcControl.setExposureMode(cameraCaptureParameter.getExposureMode());
                        switch (cameraCaptureParameter.getExposureMode()) {
                            case "auto":
                                // 何もしない
                                break;
                            // The user's step becomes an index into the per-product table
                            // session.exposureSteps by subtracting the property's
                            // exposure-step minimum. For example, step 1 with minimum -3 gives
                            // index 4, which is written only if the table has more than 4 entries;
                            // otherwise the error is just logged.
                            case "manual":
                                // 露出ステップのユーザ指定
                                if (cameraCaptureParameter.getExposureStep() - cameraCaptureParameter.getExposureStepMin() < session.exposureSteps.get(session.deviceSystem.getProductName()).length) {
                                    session.uvcControl.setExposureStep(session.exposureSteps.get(session.deviceSystem.getProductName())[cameraCaptureParameter.getExposureStep() - cameraCaptureParameter.getExposureStepMin()]);
                                } else {
                                    Log.e(session.logTag, "setExposureStep error.");
                                }
                                break;
                            default:
                                // その他
                                break;
                        }
                        // Brightness and sharpness are written exactly as given, because they were
                        // range-checked above.
                        session.uvcControl.setBrightness(cameraCaptureParameter.getBrightness());
                        session.uvcControl.setSharpness(cameraCaptureParameter.getSharpness());

                        // ホワイトバランスモードの設定
                        session.uvcControl.setWhiteBalanceMode(cameraCaptureParameter.getWhiteBalanceMode());
                        // The mode is always written first. Manual mode then writes the requested
                        // temperature, and each preset writes its fixed value: "daylight" sends
                        // 5500 and "incandescent" sends 3200. Auto and unrecognised modes send no
                        // temperature.
                        switch (cameraCaptureParameter.getWhiteBalanceMode()) {
                            case "auto":
                                // ホワイトバランスモードがオートの場合設定をスキップ
                                break;
                            case "manual":
                                // ホワイトバランスモードがマニュアルの場合指定された色温度を設定
                                session.uvcControl.setWhiteBalanceTemperature(cameraCaptureParameter.getWhiteBalanceTemperature());
                                break;

                            case "cloudy-daylight":
                            case "daylight":
                            case "fluorescent":
                            case "incandescent":
                            case "twilight":
                                // ホワイトバランスモードがオート・マニュアル以外の場合モードに応じた色温度の設定
                                int temperature;
                                switch (cameraCaptureParameter.getWhiteBalanceMode()) {
                                    case "cloudy-daylight":
                                        temperature = 6000;
                                        break;
                                    case "daylight":
                                        temperature = 5500;
                                        break;
                                    case "fluorescent":
                                        temperature = 4200;
                                        break;
                                    case "incandescent":
                                        temperature = 3200;
                                        break;
                                    case "twilight":
                                        temperature = 3500;
                                        break;
                                    default:
                                        temperature = 0;
                                        break;
                                }
                                session.uvcControl.setWhiteBalanceTemperature(temperature);
                                break;
                            case "Unknown":
                            default:
                                // ホワイトバランスモードが不明の場合設定をスキップ
                                break;
                        }

                        // 電源周波数設定
                        switch (cameraCaptureParameter.getPowerLineFrequencyControlMode()) {
                            case "50Hz":
                                // do nothing.
                                break;
                            case "60Hz":
                                // do nothing.
                                break;
                            case "disable":
                                // do nothing.
                                break;
                            case "Unknown":
                                // do nothing.
                                break;
                            default:
                                break;
                        }

                        // The mode string is forwarded unchanged, since it was already checked
                        // against the supported list.
                        session.uvcControl.setPowerLineFrequencyControlMode(cameraCaptureParameter.getPowerLineFrequencyControlMode());


                        // フォーマットの変更
                        UvcCamera uvcCamera = session.uvcControl;
                        // The format is not written through a device setter. It is only stored in
                        // uvcCamera.captureDataFormat, and it is left unchanged if capture is
                        // running with a different format.
                        String captureDataFormat = cameraCaptureParameter.getCaptureDataFormat();
                        if (uvcCamera.isCapturing() && !captureDataFormat.equals(uvcCamera.captureDataFormat)) {
                            Log.e(uvcCamera.TAG, "Can not set property. Because capture started.");
                        } else {
                            uvcCamera.captureDataFormat = captureDataFormat;
                        }

                        // フォーカスモードの設定
                        session.uvcControl.setFocusMode(cameraCaptureParameter.getFocusMode());
                        // A manual focus distance is written only if it lies within the property's
                        // inclusive min..max range, which validation above already checked.
                        // Other focus modes write no distance.
                        switch (cameraCaptureParameter.getFocusMode()) {
                            case "manual":
                                // マニュアルモードの場合フォーカスを設定する
                                int distance = cameraCaptureParameter.getFocusDistance();
                                if (cameraCaptureParameter.getFocusDistanceMin() <= distance && distance <= cameraCaptureParameter.getFocusDistanceMax()) {
                                    session.uvcControl.setFocusDistance(distance);
                                } else {
                                    Log.e(session.logTag, "setFocusDistance error.");
                                }
                                break;
                            default:
                                break;
                        }
                        // インジケータの設定
                        session.uvcControl.setIndicatorMode(cameraCaptureParameter.getIndicatorMode());
                        // ゲインの設定
                        session.uvcControl.setGain(cameraCaptureParameter.getGain());
                    } catch (IOException e) {
                        e.printStackTrace();
                        return -1;
                    }
                }
                return 0;

            default:
                Log.w(session.logTag, "Unknown model.");
                return -1;
        }
    }

    /** @cond AMS 共通仕様
      撮影を開始する
      @return 成功/失敗の戻り値(0は成功、-1は失敗)
      @~english 
      Start the photography
      @return Success/failed (0 is success, -1 is failed)
      @~japanese 
      撮影を開始する
      @return 成功/失敗の戻り値(0は成功、-1は失敗)
      @~
      @endcond
     */
    public int startCapture() {
        if (session == null) {
            return -1;
        }

        switch (session.deviceSystem.getDeviceModel()) {
            case "Standalone":
                // 何もしない
                return -1;

            case "Interface":
                // Passes UvcCamera.startCapture's return code straight through. This call runs
                // synchronously on the caller's thread, unlike stopCapture.
                return session.uvcControl.startCapture();

            default:
                Log.w(session.logTag, "Unknown model.");
                return -1;
        }
    }

    /** @cond AMS 共通仕様
      撮影を終了する
      @~english 
      End the photography
      @~japanese 
      撮影を終了する
      @~
      @endcond
     */
    public void stopCapture() {
        if (session == null) {
            return;
        }

        switch (session.deviceSystem.getDeviceModel()) {
            case "Standalone":
                // 何もしない
                break;

            // Stopping is asynchronous. A StopCaptureTask is posted to the looper of
            // session.captureThread, so this method returns before capture and any recording have
            // actually ended. "Unknown" takes the same path.
            case "Interface":
            case "Unknown":
                // 録画処理含む撮像END
                Handler captureHandler = new Handler(session.captureThread.getLooper());
                captureHandler.post(new StopCaptureTask(session));
                break;

            default:
                Log.w(session.logTag, "Unknown model.");
                break;
        }
    }

    /** @cond AMS 共通仕様
      録画を開始する。<br>
      @param captureFile
          保存するファイルのパス
      @return 成功/失敗の戻り値(0は成功、-1は失敗)
      @~english 
      Start the record.<br>
      @param captureFile
          Path to save file
      @return Success/failed (0 is success, -1 is failed)
      @~japanese 
      録画を開始する。<br>
      @param captureFile
          保存するファイルのパス
      @return 成功/失敗の戻り値(0は成功、-1は失敗)
      @~
      @endcond
     */
    public int startRecord(File captureFile) {
        if (session == null) {
            return -1;
        }

        String deviceModel = session.deviceSystem.getDeviceModel();
        // A null file is rejected before the model is considered, so even "Standalone" logs the
        // argument error in that case.
        if (captureFile == null) {
            Log.e(session.logTag, "Argument error.(" + captureFile + ")");
            return -1;
        }

        switch (deviceModel) {
            case "Standalone":
                // 何もしない
                return -1;

            case "Interface":
                // The recording outcome is UvcCamera.startRecord's own return code, passed through
                // unchanged.
                return session.uvcControl.startRecord(captureFile);

            default:
                Log.w(session.logTag, "Unknown model.");
                return -1;
        }
    }

    /** @cond AMS 共通仕様
      録画を停止する。<br>
      @~english 
      Stop recording.<br>
      @~japanese 
      録画を停止する。<br>
      @~
      @endcond
     */
    public void stopRecord() {
        if (session == null) {
            return;
        }

        switch (session.deviceSystem.getDeviceModel()) {
            case "Standalone":
                // 何もしない
                return;

            case "Interface":
            case "Unknown":
                // Only clears the recording flag on the UvcCamera. Unlike stopCapture, nothing is
                // posted to the capture thread, and capture keeps running.
                session.uvcControl.setRecording(false);
                return;

            default:
                Log.w(session.logTag, "Unknown model.");
                return;
        }
    }

    /** @cond AMS 共通仕様
      撮影を行い、指定したファイルに保存する。<br>
      @param captureFile
          保存するファイルのパス
      @return 成功/失敗の戻り値(0は成功、-1は失敗)
      @~english 
      Perform capture, Save to the specified file.<br>
      @param captureFile
          Path to save file
      @return Success/failed (0 is success, -1 is failed)
      @~japanese 
      撮影を行い、指定したファイルに保存する。<br>
      @param captureFile
          保存するファイルのパス
      @return 成功/失敗の戻り値(0は成功、-1は失敗)
      @~
      @endcond
     */
    public int takePicture(File captureFile) {
        if (session == null) {
            return -1;
        }

        String deviceModel = session.deviceSystem.getDeviceModel();
        // As in startRecord, the null check comes before the model switch, so any model reports
        // the argument error first.
        if (captureFile == null) {
            Log.e(session.logTag, "Argument error.(" + captureFile + ")");
            return -1;
        }

        switch (deviceModel) {
            case "Standalone":
                // 何もしない
                return -1;

            case "Interface":
                // The picture result is UvcCamera.takePicture's return code, passed through
                // unchanged.
                return session.uvcControl.takePicture(captureFile);

            default:
                Log.w(session.logTag, "Unknown model.");
                return -1;
        }
    }

    /** @cond AMS 共通仕様
      プレビューを開始する
      @return 成功/失敗の戻り値(0は成功、-1は失敗)
      @~english 
      Start preview
      @return Success/failed (0 is success, -1 is failed)
      @~japanese 
      プレビューを開始する
      @return 成功/失敗の戻り値(0は成功、-1は失敗)
      @~interface_instruction 
      撮影が開始されていない場合は失敗するように動作します。<br>
      @~
      @endcond
     */
    public int startPreview() {
        if (session == null) {
            return -1;
        }

        switch (session.deviceSystem.getDeviceModel()) {
            case "Standalone":
                // 何もしない
                return -1;

            case "Interface":
                UvcCamera uvcCamera = session.uvcControl;
                CaptureEngine captureEngine = uvcCamera.captureEngine;
                // Preview can begin only while the capture engine exists and is running, which
                // follows startCapture. Otherwise "Not start capture." is logged and -1 is
                // returned.
                if (captureEngine != null && captureEngine.isRunning()) {
                    // プレビュー表示先が未設定の場合は開始しない
                    if (uvcCamera.surfaceHolder == null && uvcCamera.previewSurface == null) {
                        Log.e(uvcCamera.TAG, "Can not start preview.");
                        return -1;
                    }
                    // A second call while the flag is already set returns -1 instead of being
                    // treated as success, so callers can't use this method to check whether a
                    // preview is running.
                    if (uvcCamera.isPreviewStarted) {
                        Log.d(uvcCamera.TAG, "Already started preview.");
                        return -1;
                    }
                    // This method only sets the flag and fires onPreviewStarted; it draws no
                    // frames itself. If both state callbacks are registered, both are notified.
                    uvcCamera.isPreviewStarted = true;

                    if (uvcCamera.stateCallback != null) {
                        uvcCamera.stateCallback.onPreviewStarted();
                    }
                    if (uvcCamera.stateCallback2 != null) {
                        uvcCamera.stateCallback2.onPreviewStarted();
                    }
                } else {
                    Log.e(uvcCamera.TAG, "Not start capture.");
                    return -1;
                }
                break;

            default:
                Log.w(session.logTag, "Unknown model.");
                return -1;
        }
        return 0;
    }

    /** @cond AMS 共通仕様
      プレビューを停止する
      @~english 
      Stop previewing
      @~japanese 
      プレビューを停止する
      @~
      @endcond
     */
    public void stopPreview() {
        if (session == null) {
            return;
        }

        // "Unknown" is handled like "Interface" here, so stopPreview reaches the UvcCamera for
        // that model too, while startPreview would reject it.
        switch (session.deviceSystem.getDeviceModel()) {
            case "Standalone":
                // 何もしない
                break;

            case "Interface":
            case "Unknown":
                session.uvcControl.stopPreview();
                break;

            default:
                Log.w(session.logTag, "Unknown model.");
                break;
        }
    }

    /** @cond AMS 共通仕様
      プレビュー表示先を設定する
      @param surface
          描画先サーフェイスオブジェクト
      @return 成功/失敗の戻り値(0は成功、-1は失敗)
      @~english 
      Sets the preview display is specified
      @param surface
          Surface object drawing destination
      @return Success/failed (0 is success, -1 is failed)
      @~japanese 
      プレビュー表示先を設定する
      @param surface
          描画先サーフェイスオブジェクト
      @return 成功/失敗の戻り値(0は成功、-1は失敗)
      @~interface_instruction 
      撮影中、またはすでにサーフェイスが設定されている場合は失敗するように動作します。<br>
      @~
      @endcond
     */
    public int setPreviewSurface(Surface surface) {
        if (session == null) {
            return -1;
        }

        switch (session.deviceSystem.getDeviceModel()) {
            case "Standalone":
                // 何もしない
                return -1;

            case "Interface":
                // The capture check comes before the null check, so passing null during capture is
                // reported as the capture error rather than an argument error.
                if (session.uvcControl.isCapturing()) {
                    Log.e(session.logTag, "Cannot set surface. Because while capturing.");
                    return -1;
                }
                UvcCamera uvcCamera = session.uvcControl;
                Log.d(uvcCamera.TAG, "setPreviewSurface()");
                if (surface == null) {
                    Log.e(uvcCamera.TAG, "Argument error.(" + surface + ")");
                    return -1;
                }
                // A surface can be registered only once. Nothing in this class clears
                // previewSurface, so a second call made through this class always fails.
                if (uvcCamera.previewSurface != null) {
                    Log.e(uvcCamera.TAG, "Already registration of Surface.");
                    return -1;
                }
                uvcCamera.previewSurface = surface;
                return 0;

            default:
                Log.w(session.logTag, "Unknown model.");
                return -1;
        }
    }

    /** @cond AMS 共通仕様
      撮影データを取得するためのコールバックを設定する
      @param callback
          設定するコールバック
      @return 成功/失敗の戻り値(0は成功、-1は失敗)
      @~english 
      Set a callback for acquiring image data
      @param callback
          Callback to set
      @return Success/failed (0 is success, -1 is failed)
      @~japanese 
      撮影データを取得するためのコールバックを設定する
      @param callback
          設定するコールバック
      @return 成功/失敗の戻り値(0は成功、-1は失敗)
      @~interface_instruction 
      撮影中、またはすでにコールバックが設定されている場合は失敗するように動作します。<br>
      @~
      @endcond
     */
    public int setCaptureDataCallback(CaptureDataCallback callback) {
        if (session == null) {
            return -1;
        }

        switch (session.deviceSystem.getDeviceModel()) {
            case "Standalone":
                // 何もしない
                return -1;

            case "Interface":
                if (session.uvcControl.isCapturing()) {
                    Log.e(session.logTag, "Cannot set callback. Because while capturing.");
                    return -1;
                }
                UvcCamera uvcCamera = session.uvcControl;
                Log.d(uvcCamera.TAG, "setCaptureDataCallback()");
                if (callback == null) {
                    Log.e(uvcCamera.TAG, "Argument error.(" + callback + ")");
                    return -1;
                }
                // Both overloads enforce the same rule: if either captureDataCallback or
                // captureDataCallback2 is already set, both refuse. As a result, at most one kind
                // of data callback is registered through this class, and only before capture
                // starts.
                if (uvcCamera.captureDataCallback != null || uvcCamera.captureDataCallback2 != null) {
                    Log.e(uvcCamera.TAG, "Already registration of CaptureDataCallback or CaptureDataCallback2.");
                    return -1;
                }
                uvcCamera.captureDataCallback = callback;
                return 0;

            default:
                Log.w(session.logTag, "Unknown model.");
                return -1;
        }
    }

    /** @cond AMS 共通仕様
      撮影データを取得するためのコールバック(CaptureDataCallback2)を設定する
      @param callback
          設定するコールバック
      @return 成功/失敗の戻り値(0は成功、-1は失敗)
      @~english 
      Set the callback (CaptureDataCallback2) to get the imaging data.
      @param callback
          Callback to set
      @return Success/failed (0 is success, -1 is failed)
      @~japanese 
      撮影データを取得するためのコールバック(CaptureDataCallback2)を設定する
      @param callback
          設定するコールバック
      @return 成功/失敗の戻り値(0は成功、-1は失敗)
      @~interface_instruction 
      撮影中、またはすでにコールバックが設定されている場合は失敗するように動作します。<br>
      @~
      @endcond
     */
    public int setCaptureDataCallback(CaptureDataCallback2 callback) {
        if (session == null) {
            return -1;
        }

        switch (session.deviceSystem.getDeviceModel()) {
            case "Standalone":
                // 何もしない
                return -1;

            case "Interface":
                if (session.uvcControl.isCapturing()) {
                    Log.e(session.logTag, "Cannot set callback. Because while capturing.");
                    return -1;
                }
                UvcCamera uvcCamera = session.uvcControl;
                Log.d(uvcCamera.TAG, "setCaptureDataCallback()");
                if (callback == null) {
                    Log.e(uvcCamera.TAG, "Argument error.(" + callback + ")");
                    return -1;
                }
                // This is the same single-registration rule as the CaptureDataCallback overload,
                // applied from the other side.
                if (uvcCamera.captureDataCallback != null || uvcCamera.captureDataCallback2 != null) {
                    Log.e(uvcCamera.TAG, "Already registration of CaptureDataCallback or CaptureDataCallback2.");
                    return -1;
                }
                uvcCamera.captureDataCallback2 = callback;
                return 0;

            default:
                Log.w(session.logTag, "Unknown model.");
                return -1;
        }
    }

    /** @cond AMS 共通仕様
      デフォルトのカメラプロパティを設定する
      @~english 
      Set the default camera property
      @~japanese 
      デフォルトのカメラプロパティを設定する
      @~
      @endcond
     */
    @Deprecated
    public void setDefaultCameraProperty(){
        if (session == null) {
            return;
        }

        switch (session.deviceSystem.getDeviceModel()) {
            case "Standalone":
                // 何もしない
                break;

            case "Interface":
            case "Unknown":
                try {
                    // An IOException from the device is printed and swallowed, so the caller gets
                    // no signal that defaults were not applied. "Unknown" takes this path as well.
                    session.uvcControl.setDefaultProperty();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;

            default:
                Log.w(session.logTag, "Unknown model.");
                break;
        }
    }

    /** コントローラ */
    public CameraController session;
}
