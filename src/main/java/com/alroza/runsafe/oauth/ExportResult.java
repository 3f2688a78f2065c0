package com.alroza.runsafe.oauth;

/**
 * result returned from export to webservice
 */
public class ExportResult {
	

	public static final int EXPORT_SUCCESS = 0;
	public static final int EXPORT_ERROR_NETWORK = 1;
	public static final int EXPORT_ERROR_OAUTH = 2;
	public static final int EXPORT_ERROR_KNOWN = 3;
	public static final int EXPORT_ERROR_FATAL = -1;

	private String _message;
	private int _type;
	
	/**
	 * constructor
	 * @param message result message
	 * @param type result type
	 */
	public ExportResult(String message, int type) {
		_message = message;
		_type = type;
	}
	
	/**
	 * get message
	 * @return message
	 */
	public String getMessage() {
		return _message;
	}
	
	/**
	 * get type
	 * @return type
	 */
	public int getType() {
		return _type;
	}

}
