/*
 * Holds two independent token strings. Both start as "", so getters return "" rather than null
 * until a setter stores something, null included.
 */
package com.cyvoria.eReader.server.data;

public class ServerMissionAuthToken
{
    private String _token;
    private String auth_token;
    public ServerMissionAuthToken()
    {
        _token = "";
        auth_token = "";
    }

    public void set_token(String value)
    {
        _token = value;
    }

    public void setAuth_token(String value)
    {
        auth_token = value;
    }

    public String get_token()
    {
        return _token;
    }

    public String getAuth_token()
    {
        return auth_token;
    }
}
