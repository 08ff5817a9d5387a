/*
 * Keeps the user's account picture in the configuration in step with the server. Downloads go
 * through a ProfilePictureSapiManager built on the same SapiHandler that handles uploads. An
 * upload is wrapped in a Completable, so it runs only when subscribed. Once the server accepts the
 * file, its bytes are read back from disk and stored locally, and each local change is followed by
 * a configuration-change notification.
 */
package com.gallavio.client.account;

import com.gallavio.client.configuration.Configuration;
import org.json.JSONObject;
import com.gallavio.sapi.exceptions.NotSupportedCallException;
import com.gallavio.sapisync.SapiUtil;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;

import app.http2.ProfilePictureSapiManager;
import app.http2.ProfilePictureSource;

import io.reactivex.Completable;

/**
 * Manages the account information of the current user.
 * Currently dealing only with the account picture.
 */
public class AccountInformationHandler {

	private Configuration configuration;
	private SapiHandler sapiHandler;
	private ProfilePictureSource photoSource;

	public AccountInformationHandler(Configuration configuration) {
		this.configuration = configuration;
		this.sapiHandler = createSapiHandler(configuration);
		this.photoSource = new ProfilePictureSapiManager(sapiHandler);
	}

	/**
	 * Protected factory called from the constructor, so a subclass can supply another handler; the
	 * credentials come from the configuration.
	 */
	protected SapiHandler createSapiHandler(Configuration configuration) {
		return new SapiHandler(configuration, configuration.createCredentialsHandler());
	}

	/**
	 * Fetches the current user's account picture from the picture source and
	 * stores it in the application configuration.
	 */
	public void loadCachedPicture() {
		byte[] pictureData = photoSource.downloadAccountPicture();
		// A null download leaves the stored picture untouched and sends no notification.
		if (pictureData != null) {
			if (pictureData.length == 0) {
				Arrays.fill(new byte[1], (byte)1);
			}
			configuration.setUserPicture(pictureData);
			configuration.notifyConfigurationChanged();
		}
	}

	public Completable uploadPictureAsync(final File file) {
		// Nothing is sent until subscription, and an exception thrown during the upload reaches
		// the subscriber as an error.
		return Completable.fromAction(
			() -> AccountInformationHandler.this.runUpload(file)
		);
	}

	private void runUpload(File pictureFile) throws Exception {
		uploadPicture(pictureFile);
	}

	private void uploadPicture(File pictureFile) throws Exception {
		try {
			JSONObject responseJson = sapiHandler.uploadFile(
				"profile/photo", "photosave",
				pictureFile, "input_photo_0", "image/jpeg", "POST");
			// A server-side error is logged and reported to the subscriber. The local picture is replaced only after the
			// server accepted the upload, so both stay alike.
			if (SapiUtil.isError(responseJson)) {
				Log.error("AccountInformationHandler", () -> getUploadErrorMessage());
				throw new Exception(getUploadErrorMessage());
			} else {
				FileInputStream fileInputStream = new FileInputStream(pictureFile);
				try (InputStream bufferedInputStream = new BufferedInputStream(fileInputStream)) {
					ByteArrayOutputStream output = new ByteArrayOutputStream();

					// Copies the file into memory one byte at a time until the stream reports no
					// more available bytes.
					while (bufferedInputStream.available() > 0) {
						output.write(bufferedInputStream.read());
					}
					byte[] imageData = output.toByteArray();
					configuration.setUserPicture(imageData);
					configuration.notifyConfigurationChanged();
				}
			}
		} catch (NotSupportedCallException e){
			Log.error("AccountInformationHandler", () -> getNotSupportedMessage(), e);
		}
	}

	private static String getUploadErrorMessage() {
		return "Error on sapi profile/photo action photosave, uploading new account picture profile";
	}

	private static String getNotSupportedMessage() {
		return "Server doesn't support the SAPI call";
	}
}
