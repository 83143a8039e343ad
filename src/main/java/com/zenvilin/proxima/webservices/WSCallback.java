package com.zenvilin.proxima.webservices;

/**
 * Invoked on the thread that ran call(). onWSFailed means no usable response, and onWSError means
 * a non-OK status.
 */
public interface WSCallback {

	/**
	 * Appelé si le Web Service s'est exécuté correctement.
	 * 
	 * @param caller
	 *            Cette instance du Web Service.
	 */
	void onWSCompleted(BaseWS caller);

	/**
	 * Appelé si le Web Service a renvoyé une erreur.
	 * 
	 * @param caller
	 *            Cette instance du Web Service.
	 */
	void onWSError(BaseWS caller, Exception ex);

	/**
	 * Appelé si l'appel au Web Service n'a pas abouti.
	 * 
	 * @param caller
	 *            Cette instance du Web Service.
	 */
	void onWSFailed(BaseWS caller, String errorMessage);

}
