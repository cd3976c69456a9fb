/*
 * Stand-in for the TV's own adbd in TCP mode on 127.0.0.1:5555, the device that
 * AuraUtil.runAdbShell signs in to. It speaks the subset that client uses: CNXN, AUTH with the
 * client's RSA key (a known key signs in; an unknown one is offered as a public key and accepted
 * as a user accepting the prompt, or met with silence when refuseKeys is set), then one
 * OPEN shell:<command> answered with OKAY, WRTE and CLSE. Its shell runs the commands the launcher
 * sends, split on ';': id, pm grant, pm enable / disable, cmd appops set,
 * cmd notification allow_listener, content query on the TV provider and dumpsys activity recents.
 * It keeps what those commands change in the public fields below, and reads the TV's channels,
 * programs and recent tasks from stubs/adbd/tv.tsv. Tests start it themselves; by hand it runs
 * through main (see the README).
 */
package aura.stubs;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class AdbdStandIn {
    static final int CNXN=0x4e584e43, AUTH=0x48545541, OPEN=0x4e45504f, OKAY=0x59414b4f, WRTE=0x45545257, CLSE=0x45534c43;
    /** DER prefix of a SHA-1 DigestInfo: the client signs the token as if it were a SHA-1 hash. */
    static final byte[] SHA1_PREFIX={0x30,0x21,0x30,0x09,0x06,0x05,0x2b,0x0e,0x03,0x02,0x1a,0x05,0x00,0x04,0x14};

    /** adbd runs as root (uid 0) when set, else as the shell user (uid 2000) like a stock TV. */
    public volatile boolean root;
    /** When set the key prompt is refused: an offered key gets no answer and the client times out. */
    public volatile boolean refuseKeys;
    /**
     * When set adbd takes connections but answers nothing, as a hung one: the client gives up
     * after its 10 s handshake read, a quicker way to its "timeout" than a refused prompt (60 s).
     */
    public volatile boolean hung;
    /** Accepted public keys, as lines of adb_keys: base64 key, a space and the key's name. */
    public final Set<String> keys=ConcurrentHashMap.newKeySet();
    /** Permissions granted with pm grant, as "package permission". */
    public final Set<String> grants=ConcurrentHashMap.newKeySet();
    /** App-op modes set with cmd appops set, "package OP" to mode. */
    public final Map<String,String> appOps=new ConcurrentHashMap<>();
    /** Packages and components (package/full.Class) turned off with pm disable. */
    public final Set<String> disabled=ConcurrentHashMap.newKeySet();
    /** Notification listeners allowed, as package/full.Class. */
    public final Set<String> listeners=ConcurrentHashMap.newKeySet();
    /** Called on the connection's thread with each command that changed the state above. */
    public volatile Consumer<String> onChange;
    /**
     * The data file's tables: the TV provider's, keyed by their content URI, and "recents", the
     * recent tasks, most recent first. Each row maps a column to its value, null when empty.
     */
    public final Map<String,List<Map<String,String>>> tables=new LinkedHashMap<>();
    ServerSocket server;
    Thread thread;

    public AdbdStandIn() throws IOException {
        List<Map<String,String>> rows=null;
        String[] columns=null;
        for (String line : Files.readAllLines(new File("stubs/adbd/tv.tsv").toPath())){
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] cells=line.split("\t",-1);
            if (line.startsWith("table ")){
                rows=new ArrayList<>();
                tables.put(line.substring(6),rows);
                columns=null;
            } else if (columns==null){
                columns=cells;
            } else {
                Map<String,String> row=new LinkedHashMap<>();
                for (int i=0;i<columns.length;i++) row.put(columns[i],i<cells.length && !cells[i].isEmpty() ? cells[i] : null);
                rows.add(row);
            }
        }
    }

    public void start() throws IOException {
        server=new ServerSocket(5555,50,InetAddress.getByName("127.0.0.1"));
        thread=new Thread(()->{
            try {
                while (true){
                    Socket socket=server.accept();
                    Thread connection=new Thread(()->serve(socket),"adbd-connection");
                    connection.setDaemon(true);
                    connection.start();
                }
            } catch (IOException closed){
                // stop() closed the server socket
            }
        },"adbd-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() throws IOException {
        server.close();
        try {
            // the port is free only once the accepting thread has left accept()
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** One client: the handshake, then one shell stream; any read error just drops it. */
    void serve(Socket socket){
        try (socket){
            DataInputStream in=new DataInputStream(socket.getInputStream());
            OutputStream out=socket.getOutputStream();
            if (hung || read(in).command!=CNXN){
                waitForClose(in);
                return;
            }
            byte[] token=newToken();
            write(out,AUTH,1,0,token);
            while (true){
                Message message=read(in);
                if (message.command!=AUTH) return;
                if (message.arg0==2 && signedByKnownKey(token,message.payload)) break;
                if (message.arg0==2){
                    // a signature no accepted key made: ask again, and the client offers its key
                    token=newToken();
                    write(out,AUTH,1,0,token);
                    continue;
                }
                if (message.arg0!=3) return;
                if (refuseKeys){
                    // the prompt is declined, so nothing answers until the client gives up
                    waitForClose(in);
                    return;
                }
                keys.add(new String(message.payload,StandardCharsets.UTF_8).replace("\0",""));
                break;
            }
            write(out,CNXN,0x01000001,4096,"device::ro.product.model=Aura TV;\0".getBytes(StandardCharsets.UTF_8));
            Message open=read(in);
            String service=new String(open.payload,StandardCharsets.UTF_8).replace("\0","");
            if (open.command!=OPEN || !service.startsWith("shell:")){
                write(out,CLSE,0,open.arg0,null);
                return;
            }
            final int local=1;
            write(out,OKAY,local,open.arg0,null);
            byte[] output=shell(service.substring(6)).getBytes(StandardCharsets.UTF_8);
            // the client asked for at most 4096 bytes a message, and acknowledges each one
            for (int at=0;at<output.length;at+=4096){
                write(out,WRTE,local,open.arg0,Arrays.copyOfRange(output,at,Math.min(output.length,at+4096)));
                read(in);
            }
            write(out,CLSE,local,open.arg0,null);
        } catch (IOException dropped){
            // the client closed or timed out
        }
    }

    static void waitForClose(DataInputStream in) throws IOException {
        while (in.read()>=0) {}
    }

    static byte[] newToken(){
        byte[] token=new byte[20];
        new SecureRandom().nextBytes(token);
        return token;
    }

    boolean signedByKnownKey(byte[] token,byte[] signature){
        for (String key : keys){
            try {
                Signature verifier=Signature.getInstance("NONEwithRSA");
                verifier.initVerify(toPublicKey(key));
                verifier.update(SHA1_PREFIX);
                verifier.update(token);
                if (verifier.verify(signature)) return true;
            } catch (Exception otherKey){
                // a key that does not fit this signature
            }
        }
        return false;
    }

    /** Reads Android's key struct: word count, n0inv, modulus words (low first), R^2 words, exponent. */
    static PublicKey toPublicKey(String line) throws Exception {
        ByteBuffer struct=ByteBuffer.wrap(Base64.getDecoder().decode(line.split(" ")[0])).order(ByteOrder.LITTLE_ENDIAN);
        int words=struct.getInt();
        struct.getInt();
        ByteBuffer modulus=ByteBuffer.allocate(words*4);
        for (int i=0;i<words;i++) modulus.putInt((words-1-i)*4,struct.getInt());
        struct.position(8+words*8);
        return KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(1,modulus.array()),BigInteger.valueOf(struct.getInt())));
    }

    /** Runs each command of the line in turn and returns what they print. */
    String shell(String line){
        StringBuilder out=new StringBuilder();
        for (String part : line.split(";")){
            String command=part.trim();
            if (!command.isEmpty()) out.append(run(command,command.split("\\s+")));
        }
        return out.toString();
    }

    String run(String command,String[] w){
        int n=w.length;
        if (command.equals("id")) return root
                ? "uid=0(root) gid=0(root) groups=0(root) context=u:r:su:s0\n"
                : "uid=2000(shell) gid=2000(shell) groups=2000(shell),1004(input),1007(log),1011(adb),1015(sdcard_rw),3003(inet) context=u:r:shell:s0\n";
        if (n==4 && w[0].equals("pm") && w[1].equals("grant")){
            grants.add(w[2]+" "+w[3]);
            return changed(command,"");
        }
        if (n==3 && w[0].equals("pm") && (w[1].equals("enable") || w[1].equals("disable"))) return setEnabled(command,w[1],w[2]);
        if (n==6 && w[0].equals("cmd") && w[1].equals("appops") && w[2].equals("set")){
            appOps.put(w[3]+" "+w[4],w[5]);
            return changed(command,"");
        }
        if (n==4 && w[0].equals("cmd") && w[1].equals("notification") && w[2].equals("allow_listener")){
            listeners.add(fullName(w[3]));
            return changed(command,"");
        }
        if (n==6 && w[0].equals("content") && w[1].equals("query") && w[2].equals("--uri") && w[4].equals("--projection")) return query(w[3],w[5].split(":"));
        if (command.equals("dumpsys activity recents")) return recents();
        return "/system/bin/sh: "+w[0]+": not found\n";
    }

    String changed(String command,String output){
        Consumer<String> listener=onChange;
        if (listener!=null) listener.accept(command);
        return output;
    }

    /** pm enable / disable; the shell user may switch whole packages but no app's components. */
    String setEnabled(String command,String verb,String name){
        boolean component=name.contains("/");
        String full=fullName(name);
        if (component && !root) return "Exception occurred while executing:\njava.lang.SecurityException: Shell cannot change component state for "
                +full+" to "+(verb.equals("enable") ? 1 : 2)+"\n";
        if (verb.equals("enable")) disabled.remove(full);
        else disabled.add(full);
        return changed(command,(component ? "Component {"+shortName(full)+"}" : "Package "+name)+" new state: "+verb+"d\n");
    }

    /** content query: one "Row: N col=value, ..." line a row, only the projected columns. */
    String query(String uri,String[] projection){
        List<Map<String,String>> rows=tables.get(uri);
        if (rows==null) return "Error while accessing provider:android.media.tv\njava.lang.IllegalArgumentException: Unknown URI "+uri+"\n";
        StringBuilder out=new StringBuilder();
        int index=0;
        for (Map<String,String> row : rows){
            // without ACCESS_ALL_EPG_DATA, as for the shell user, the provider shows only the
            // caller's own package's rows
            if (!root && !"com.android.shell".equals(row.get("package_name"))) continue;
            out.append("Row: ").append(index++).append(' ');
            for (int i=0;i<projection.length;i++){
                String value=row.get(projection[i]);
                out.append(i>0 ? ", " : "").append(projection[i]).append('=').append(value==null ? "NULL" : value);
            }
            out.append('\n');
        }
        return index==0 ? "No result found.\n" : out.toString();
    }

    /** dumpsys activity recents, in the form of Android 9's TaskRecord dump. */
    String recents(){
        StringBuilder out=new StringBuilder("ACTIVITY MANAGER RECENT TASKS (dumpsys activity recents)\n  Recent tasks:\n");
        int index=0;
        for (Map<String,String> task : tables.get("recents")){
            String cmp=shortName(task.get("cmp")), pkg=cmp.substring(0,cmp.indexOf('/')), id=task.get("id");
            String hash=Integer.toHexString(System.identityHashCode(task));
            out.append("  * Recent #").append(index++).append(": TaskRecord{").append(hash).append(" #").append(id)
                    .append(" A=").append(pkg).append(" U=0 sz=1}\n");
            out.append("    userId=0 effectiveUid=").append(uid(task.get("uid"))).append(" mCallingUid=").append(uid(task.get("calling_uid")))
                    .append(" mUserSetupComplete=true mCallingPackage=").append(task.get("calling_package")).append('\n');
            out.append("    affinity=").append(pkg).append('\n');
            StringBuilder intent=new StringBuilder();
            append(intent,"act=",task.get("act"));
            append(intent,"cat=[",task.get("cat")==null ? null : task.get("cat")+"]");
            append(intent,"dat=",task.get("dat"));
            append(intent,"typ=",task.get("typ"));
            append(intent,"flg=",task.get("flg"));
            append(intent,"cmp=",cmp);
            out.append("    intent={").append(intent).append("}\n");
            out.append("    realActivity=").append(cmp).append('\n');
            out.append("    Activities=[ActivityRecord{").append(hash).append(" u0 ").append(cmp).append(" t").append(id).append("}]\n");
        }
        return out.toString();
    }

    static void append(StringBuilder intent,String key,String value){
        if (value!=null) intent.append(intent.length()>0 ? " " : "").append(key).append(value);
    }

    /** Android's uid form: app uids as u0aN, system ones as the number. */
    static String uid(String uid){
        int value=Integer.parseInt(uid);
        return value<10000 ? uid : "u0a"+(value-10000);
    }

    /** pkg/.Cls becomes pkg/pkg.Cls; a package name stays as it is. */
    static String fullName(String name){
        int slash=name.indexOf('/');
        if (slash<0) return name;
        String pkg=name.substring(0,slash), cls=name.substring(slash+1);
        return cls.startsWith(".") ? pkg+"/"+pkg+cls : name;
    }

    /** pkg/pkg.Cls becomes pkg/.Cls, as ComponentName's short form. */
    static String shortName(String name){
        int slash=name.indexOf('/');
        String pkg=name.substring(0,slash), cls=name.substring(slash+1);
        return cls.startsWith(pkg+".") ? pkg+"/"+cls.substring(pkg.length()) : name;
    }

    static class Message {
        int command;
        int arg0;
        byte[] payload;
    }

    /** One message: six little-endian ints (command, arg0, arg1, length, checksum, magic), then the payload. */
    static Message read(DataInputStream in) throws IOException {
        byte[] header=new byte[24];
        in.readFully(header);
        ByteBuffer buffer=ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        Message message=new Message();
        message.command=buffer.getInt();
        message.arg0=buffer.getInt();
        buffer.getInt();
        message.payload=new byte[buffer.getInt()];
        in.readFully(message.payload);
        return message;
    }

    static void write(OutputStream out,int command,int arg0,int arg1,byte[] payload) throws IOException {
        int length=payload==null ? 0 : payload.length, checksum=0;
        for (int i=0;i<length;i++) checksum+=payload[i]&0xff;
        ByteBuffer buffer=ByteBuffer.allocate(24+length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(command).putInt(arg0).putInt(arg1).putInt(length).putInt(checksum).putInt(~command);
        if (length>0) buffer.put(payload);
        out.write(buffer.array());
        out.flush();
    }

    public static void main(String[] args) throws Exception {
        AdbdStandIn adbd=new AdbdStandIn();
        adbd.root=Arrays.asList(args).contains("root");
        adbd.onChange=System.out::println;
        adbd.start();
        System.out.println("adbd stand-in on 127.0.0.1:5555"+(adbd.root ? " as root" : ""));
        adbd.thread.join();
    }
}
