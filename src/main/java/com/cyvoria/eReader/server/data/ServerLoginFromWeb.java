/*
 * Holds the result of a login: a result code, session and feed values, a server timestamp, account
 * and profile fields, and a nested Experience block. Every field is public and also has a getter
 * and setter, so writing a field directly and calling its setter change the same state. String
 * fields stay null and the two int fields stay 0 until set.
 */
package com.cyvoria.eReader.server.data;

public class ServerLoginFromWeb {

	 /**
	  * resultCode is a String here, unlike the int code fields in the other response classes;
	  * Experience also carries its own separate resultCode.
	  */
	 public String resultCode;
	 public String msisdn;
	 public String sessionKey;
	 /**
	  * feedVersion, feedExpires and serverTimestamp are kept as raw strings; nothing in this class
	  * parses them as numbers or times.
	  */
	 public String feedVersion;
	 public String feedExpires;
	 public String serverTimestamp;
     public String user_id;
	 public Experience experience;
	 public String account;
	 public String nickAccount;
	 public String nickname;
	 public String tpa;
	 public String email;
	 /**
	  * tpa_id and email_status are ints, so an absent value reads as 0 and cannot be told apart
	  * from an explicit 0.
	  */
	 public int tpa_id;
	 public int email_status;
	 public String chtsn;
	 public String subno;

	public String getResultCode() {
		return resultCode;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public String getFeedVersion() {
		return feedVersion;
	}

	public void setFeedVersion(String feedVersion) {
		this.feedVersion = feedVersion;
	}

	public String getSessionKey() {
		return sessionKey;
	}

	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	public String getMsisdn() {
		return msisdn;
	}

	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}

	public String getFeedExpires() {
		return feedExpires;
	}

	public void setFeedExpires(String feedExpires) {
		this.feedExpires = feedExpires;
	}

	public String getServerTimestamp() {
		return serverTimestamp;
	}

	public void setServerTimestamp(String serverTimestamp) {
		this.serverTimestamp = serverTimestamp;
	}

    public Experience getExperience() {
        return experience;
    }

    public void setExperience(Experience experience) {
        this.experience = experience;
    }

	/**
	 * An inner, non-static class, so creating one in code needs an enclosing instance, as in
	 * login.new Experience(). Its exp value has the type ServerTickets.Exp.
	 */
	public class Experience {
        public String message;
        public String resultCode;
        public ServerTickets.Exp exp;

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getResultCode() {
            return resultCode;
        }

        public void setResultCode(String resultCode) {
            this.resultCode = resultCode;
        }

        public ServerTickets.Exp getExp() {
            return exp;
        }

        public void setExp(ServerTickets.Exp exp) {
            this.exp = exp;
        }
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getNickAccount() {
        return nickAccount;
    }

    public void setNickAccount(String nickAccount) {
        this.nickAccount = nickAccount;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getTpa() {
        return tpa;
    }

    public void setTpa(String tpa) {
        this.tpa = tpa;
    }

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public int getTpa_id() {
		return tpa_id;
	}

	public void setTpa_id(int tpa_id) {
		this.tpa_id = tpa_id;
	}

	public int getEmail_status() {
		return email_status;
	}

	public void setEmail_status(int email_status) {
		this.email_status = email_status;
	}

	public String getChtsn() {
		return chtsn;
	}

	public void setChtsn(String chtsn) {
		this.chtsn = chtsn;
	}

	public String getSubno() {
		return subno;
	}

	public void setSubno(String subno) {
		this.subno = subno;
	}
}
