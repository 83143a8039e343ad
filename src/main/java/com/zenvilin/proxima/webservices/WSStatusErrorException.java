package com.zenvilin.proxima.webservices;

/**
 * Exception transmise quand le webservice renvoie un statut d'erreur.
 */
public class WSStatusErrorException extends RuntimeException {

	/**
	 * Set only by the message constructor; stays empty with the no-argument one.
	 */
	private String errorMessage = "";

	public WSStatusErrorException() {
		super("Webservice returned KO or error");
	}

	public WSStatusErrorException(String errormessage) {
		super(errormessage);
		errorMessage = errormessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
