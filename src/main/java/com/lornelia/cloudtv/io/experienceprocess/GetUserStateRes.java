package com.lornelia.cloudtv.io.experienceprocess;

/**
 * Reply of get_status: {success, status, msg, data: {uname, pwd, domain}}.
 * Status 100 = the trial account is ready (pwd encrypted), 101/102 = refused, 103 = still queued.
 */
public class GetUserStateRes {

	private boolean success;
	private int status;
	private String msg;
	private Data data;

	public boolean getSuccess() {
		return success;
	}

	public int getStatus() {
		return status;
	}

	public String getMsg() {
		return msg;
	}

	public Data getData() {
		return data;
	}

	public static class Data {
		private String uname;
		private String pwd;
		private String domain;

		public String getUname() {
			return uname;
		}

		public String getPwd() {
			return pwd;
		}

		public String getDomain() {
			return domain;
		}
	}
}
