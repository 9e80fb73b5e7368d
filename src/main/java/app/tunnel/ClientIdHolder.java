package app.tunnel;

public abstract class ClientIdHolder {
    /**
     * One shared holder for the id built by ClientIdProvider.
     */
    public static final O1.f_2 clientId = new O1.f_2(new ClientIdProvider());
}
