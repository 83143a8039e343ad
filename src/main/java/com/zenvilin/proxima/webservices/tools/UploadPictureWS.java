/*
 * Uploads a picture file with a POST to "picts", sending location, token, type, user id, a size
 * limit and a caption as parameters, and the file itself as a post parameter named "pic". The
 * second constructor does the same and also sends a forced image name. After a successful call the
 * reply must hold a "res" object with "id" and "path". Only then is an UploadedPicture built for
 * getUploadedPicInfos and the callback notified; a successful reply lacking these goes to
 * handleError instead.
 */
package com.zenvilin.proxima.webservices.tools;

import android.util.Log;

import com.zenvilin.proxima.entities.UploadedPicture;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import java.io.File;
import java.net.URLEncoder;

import org.json.JSONObject;

public class UploadPictureWS extends BaseWS {

    /**
     * Stays null until a reply carries both id and path.
     */
    private UploadedPicture uploaded;

    public UploadPictureWS(WSCallback act, File uploadedPic, String caption, String type) {
        super(act);

        uploaded = null;

        String userLoc = BaseWS.getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
        ConfigFactory.getInstance().getLang();

        mMethod = Method.POST;

        mWsService = "picts";

        this.addParameter("loc", userLoc);
        this.addParameter("token", ConfigFactory.getInstance().getAuthToken());

        this.addParameter("type", type);
        this.addParameter("user_id", ConfigFactory.getInstance().getUid());
        this.addParameter("MAX_FILE_SIZE", "100000000");

        try
        {
            // The caption is URL-encoded before being added, so "my trip" goes out as "my+trip". A
            // null caption is replaced by the placeholder "-", and so is any encoding failure.
            if(caption!=null)
                 this.addParameter("caption", URLEncoder.encode(caption, "UTF-8"));
            else
                this.addParameter("caption", "-");
        }
        catch (Exception e)
        {
            this.addParameter("caption","-");
        }

        // Without a file, no "pic" part is added and only a debug line is logged.
        if(uploadedPic!=null) {
            Log.d("BaseWS", "Upload pic file name : " + uploadedPic.getAbsolutePath());

            this.addPostParameter("pic", uploadedPic);
        }
        else
            Log.d("BaseWS", "Upload pic pas de fichier");

    }

    public UploadPictureWS(WSCallback act, File uploadedPic, String caption, String type, String forceImageName) {
        super(act);

        uploaded = null;

        String userLoc = BaseWS.getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
        ConfigFactory.getInstance().getLang();

        mMethod = Method.POST;

        mWsService = "picts";

        this.addParameter("loc", userLoc);
        this.addParameter("token", ConfigFactory.getInstance().getAuthToken());

        this.addParameter("type", type);
        this.addParameter("user_id", ConfigFactory.getInstance().getUid());
        // forceImageName is added as given, with no null check.
        this.addParameter("force_image_name", forceImageName);
        this.addParameter("MAX_FILE_SIZE", "100000000");

        try
        {
            if(caption!=null)
                this.addParameter("caption", URLEncoder.encode(caption, "UTF-8"));
            else
                this.addParameter("caption", "-");
        }
        catch (Exception e)
        {
            this.addParameter("caption","-");
        }

        if(uploadedPic!=null) {
            Log.d("BaseWS", "Upload pic file name : " + uploadedPic.getAbsolutePath());

            this.addPostParameter("pic", uploadedPic);
        }
        else
            Log.d("BaseWS", "Upload pic pas de fichier");

    }

    public UploadedPicture getUploadedPicInfos() {
        return uploaded;
    }

    /**
     * When wsHasSucceeded reports failure, nothing here runs.
     */
    @Override
    public void parseWSResponse(JSONObject jsonResponse) {

        if(wsHasSucceeded())
        {
            // A reply without "res", a res lacking id or path, or an exception while reading them
            // each goes to handleError, and this method does not call onWSCompleted on those
            // paths.
            if(jsonResponse.has("res"))
            {
                try {
                    JSONObject res = jsonResponse.getJSONObject("res");

                    if(res!=null && res.has("id") && res.has("path"))
                    {
                        uploaded = new UploadedPicture(res.getString("id"), res.getString("path"));

                        if (mCallback != null)
                            mCallback.onWSCompleted(this);
                    }
                    else
                        handleError("no id or path in res object");


                } catch(Exception e)
                {
                    handleError("exception while uploading :"+e.getMessage());
                }
            } else
                handleError("no res in response");

        }

    }

}
