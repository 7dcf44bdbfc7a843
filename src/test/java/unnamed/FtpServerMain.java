package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Apache FtpServer on 127.0.0.1 serving one folder, for the remote files of the program:
 * started by the tests, and by hand with
 * {@code mvn -q test-compile exec:java -Pftp [-Dexec.args="PORT FOLDER USER PASSWORD"]}
 * (defaults: 2121 target/ftp-home test test). Anonymous logins are allowed too.
 */
public final class FtpServerMain {
    /** The commands the servers received (their names), for the tests. */
    public static final List<String> commands = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Creates the home folder first, then returns the server already started; stopping it is up to
     * the caller.
     */
    public static FtpServer start(int port, File home, String user, String password) throws Exception {
        home.mkdirs();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        // The passive address matches the control address, so a client on loopback can also reach
        // the data connections.
        data.setPassiveAddress("127.0.0.1");
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        factory.addListener("default", listener.createListener());
        // The ftplet sees each command before the server handles it and returns DEFAULT so
        // handling goes on. Every server started in this JVM adds to the one static list, and
        // nothing here clears it.
        factory.setFtplets(new HashMap<String, Ftplet>(Collections.singletonMap("log", new DefaultFtplet() {
            public FtpletResult beforeCommand(FtpSession session, FtpRequest request) {
                commands.add(request.getCommand());
                return FtpletResult.DEFAULT;
            }
        })));
        // Both accounts below get this same one-element authority list.
        List<Authority> write = new ArrayList<Authority>();
        write.add(new WritePermission());
        String[] names = {user, "anonymous"};
        for (int i = 0; i < names.length; i++) {
            BaseUser account = new BaseUser();
            account.setName(names[i]);
            // Index 0 is the given user with its password; the anonymous account gets an empty
            // password.
            account.setPassword(i == 0 ? password : "");
            account.setHomeDirectory(home.getAbsolutePath());
            account.setAuthorities(write);
            factory.getUserManager().save(account);
        }
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        // The arguments are positional, so a folder can only be given after a port; a port that is
        // not a number makes parseInt throw NumberFormatException.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2121;
        File home = new File(args.length > 1 ? args[1] : "target/ftp-home");
        String user = args.length > 2 ? args[2] : "test";
        String password = args.length > 3 ? args[3] : "test";
        start(port, home, user, password);
        System.out.println("FTP server on 127.0.0.1:" + port + " serving " + home.getAbsolutePath() + " for " + user + "/" + password + " and anonymous; Ctrl+C stops it");
        // A thread joining itself never returns, so main blocks until the process is stopped from
        // outside.
        Thread.currentThread().join();
    }
}
