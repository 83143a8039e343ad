package com.zenvilin.proxima.utilities;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.util.Size;

import com.google.android.gms.common.util.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

public class CameraUtils {

    /**
     * Display label plus camera id, output size and maximum frame rate; fps stays 0.0 when the
     * rate is unknown. Being an inner class, each instance needs an enclosing CameraUtils.
     */
    public class CameraInfo {
        String name     = "";
        String cameraId = "";
        Size   size     = null;
        double fps      = 0.0;

        public CameraInfo (String name, String cameraId, Size size, double fps ) {
            this.name           = name;
            this.cameraId       = cameraId;
            this.size           = size;
            this.fps            = fps;
        }
    };


    /**
     * Lists every MediaRecorder output size of each camera that declares BACKWARD_COMPATIBLE.
     * Returns null if any step throws, such as a failed camera access, and an empty list if no
     * camera qualifies.
     */
    private List<CameraInfo> enumerateVideoCameras (CameraManager cameraManager) {

        //This will be the list we compile and return
        List<CameraInfo> videoCameraList = new ArrayList<CameraInfo>();
        try {
            String[] cameraIds = cameraManager.getCameraIdList();

            for (String id : cameraIds) {
                // Get characteristics for each camera

                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);

                //1. Nom d'orientation
                String orientation = lensOrientationString(characteristics.get(CameraCharacteristics.LENS_FACING));

                //2. Liste des appareils d'enregistrement vidéo
                int[] capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);

                //Si l'appareil comprend le parametre, ses tailles de sortie sont ajoutées à la liste
                if (ArrayUtils.contains(capabilities, CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE)) {
                    //Get the supported shapes to display them
                    StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    for (Size sz : map.getOutputSizes(MediaRecorder.class)) {

                        //For each video option add "<Orientation> (<ID>) <Dimension> <nbImg/s>FPS"
                        //Add the retrieve FPS if any
                        // Min frame duration is in nanoseconds
                        double frameDur = map.getOutputMinFrameDuration(MediaRecorder.class, sz) / 1e9;
                        // The duration is in nanoseconds: 50,000,000 ns gives 0.05 s, so 20.0 FPS.
                        // A zero duration leaves 0.0, shown as "N/A".
                        double dFPS = 0.0;
                        if (frameDur > 0.0) {
                            dFPS = 1.0 / frameDur;
                        }
                        String sFps = dFPS > 0.0 ? String.valueOf(dFPS) : "N/A";
                        // Label example: "Back (0) 1920x1080 20.0 FPS".
                        videoCameraList.add(new CameraInfo(orientation + " (" + id + ") " + sz + " " + sFps + " FPS", id, sz, dFPS));
                    }

                }
            }
        } catch (Exception e) {
            return null;
        }
        return videoCameraList;
    }

    private String lensOrientationString (Integer lensFacing) {
        // A null Integer throws NullPointerException on unboxing here, and inside
        // enumerateVideoCameras that makes the whole result null.
        switch (lensFacing) {
            case CameraCharacteristics.LENS_FACING_FRONT:
                return "Front";
            case CameraCharacteristics.LENS_FACING_BACK:
                return "Back";
            case CameraCharacteristics.LENS_FACING_EXTERNAL:
                return "External";
            default:
                return "Unknown";
        }
    }

}
