/*
 * Static helpers for a launcher. A small ADB client signs in to the device's own adbd over local
 * TCP and runs one shell command. Other helpers fetch an update manifest, weather, and trailers,
 * and keep a cached wallpaper list that is seeded from bundled assets. The rest look up titles in
 * global-search suggestion providers and on a local torrent server. runAdbShell drives
 * writeAdbMessage, readAdbMessage and toAdbPublicKey in a fixed handshake order. The wallpaper
 * methods share the static cache and seeding flag, the three suggestion entry points funnel into
 * querySuggestions, and the torrent lookups share postTorrentRequest.
 */
package app.launcher;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AuraUtil {
    /**
     * refreshWeather sets this before starting its worker thread and returns early while it is
     * true; volatile so other threads see the change.
     */
    public static volatile boolean weatherFetching;
    /**
     * Last wallpaper listing, read and written by getWallpapers; the seeding thread nulls it so
     * the next call lists the folders again after files are copied.
     */
    public static ArrayList<File> cachedWallpapers;
    /**
     * elapsedRealtime of the last listing stored in cachedWallpapers; a cached list counts as
     * fresh for 10 seconds after it.
     */
    public static long cacheTime;

    /**
     * True only for one slash with text on both sides: "a/b" passes, while "/ab", "ab/" and
     * "a/b/c" fail because first must be above 0 and before the last index, and no second slash
     * may follow.
     */
    public static boolean hasSingleSlash(String value){
        if (value==null) return false;
        int first=value.indexOf('/');
        return first>0 && first<value.length()-1 && value.indexOf('/',first+1)<0;
    }
    /**
     * Lowercases with the root locale, folds ё into е, then drops every run of non-letter,
     * non-digit characters, so "Ёлки 2!" becomes "елки2"; null gives "", which the suggestion
     * matchers treat as no match.
     */
    public static String normalizeTitle(String title){
        return title==null?"":title.toLowerCase(java.util.Locale.ROOT).replace('ё','е').replaceAll("[^\\p{L}\\p{N}]+","");
    }

    /** DER prefix of a SHA-1 DigestInfo, prepended to the token signed with NONEwithRSA. */
    public static final byte[] sha1DigestInfo={
            0x30,0x21,0x30,0x09,0x06,0x05,0x2b,0x0e,0x03,0x02,0x1a,0x05,0x00,0x04,0x14};

    /** ADB public key format: word count, n0inv, modulus words, R^2 mod n words, exponent. */
    public static byte[] toAdbPublicKey(RSAPrivateKey privateKey){
        // 64 words of 32 bits cover the 2048-bit modulus that runAdbShell generates; a larger key
        // would lose its high words here.
        final int words=64;
        BigInteger modulus=privateKey.getModulus();
        BigInteger r32=BigInteger.ONE.shiftLeft(32);
        // The low 32-bit mask, used below to cut out one word at a time.
        BigInteger wordMask=BigInteger.valueOf(0xFFFFFFFFL);
        // n0inv is -n^-1 mod 2^32, the Montgomery constant; modInverse succeeds because an RSA
        // modulus is odd.
        int n0inv=modulus.modInverse(r32).negate().mod(r32).intValue();
        // R is 2^(64*32) = 2^2048, so R^2 mod n is 2^4096 mod n.
        BigInteger rr=BigInteger.ONE.shiftLeft(4096).mod(modulus);
        // 524 bytes = 4 (word count) + 4 (n0inv) + 256 (modulus) + 256 (R^2) + 4 (exponent).
        ByteBuffer buffer=ByteBuffer.allocate(524).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(words).putInt(n0inv);
        // Words go least significant first, each written little-endian.
        for (int i=0;i<words;i++) buffer.putInt(modulus.shiftRight(i*32).and(wordMask).intValue());
        for (int i=0;i<words;i++) buffer.putInt(rr.shiftRight(i*32).and(wordMask).intValue());
        // The exponent is written as 65537 without reading it from the key; Java's RSA generator
        // defaults to it.
        buffer.putInt(65537);
        return buffer.array();
    }

    /**
     * Returns everything the shell stream sends until adbd closes it, decoded as UTF-8. A socket
     * timeout, a bad packet or a refused connection surfaces as IOException. The call blocks for
     * seconds and up to a minute while a key prompt is pending, so it needs a background thread.
     */
    public static String runAdbShell(Context context,String command) throws IOException, InvalidKeyException,
            NoSuchAlgorithmException, SignatureException, InvalidKeySpecException{
        final int aCNXN=0x4e584e43,aOKAY=0x59414b4f,aAUTH=0x48545541,aOPEN=0x4e45504f,aWRTE=0x45545257,aCLSE=0x45534c43;
        // The private key persists in app-private storage so adbd sees the same key on every run;
        // once that key is accepted, later calls pass with a signature alone.
        File keyFile=new File(context.getFilesDir(),"adb_key.pk8");
        KeyFactory factory=KeyFactory.getInstance("RSA");
        PrivateKey privateKey;
        if (keyFile.exists()){
            // The whole PKCS#8 file is read at once; a truncated or foreign file makes
            // generatePrivate throw InvalidKeySpecException out of this method.
            byte[] encoded=new byte[(int)keyFile.length()];
            try (DataInputStream in=new DataInputStream(new FileInputStream(keyFile))){ in.readFully(encoded); }
            privateKey=factory.generatePrivate(new PKCS8EncodedKeySpec(encoded));
        } else {
            KeyPairGenerator generator=KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair=generator.generateKeyPair();
            try (FileOutputStream out=new FileOutputStream(keyFile)){ out.write(pair.getPrivate().getEncoded()); }
            privateKey=pair.getPrivate();
        }
        RSAPrivateKey rsa=(RSAPrivateKey)privateKey;
        try (java.net.Socket socket=new java.net.Socket()){
            // Only the loopback adbd on TCP port 5555 is tried, with a 3-second connect limit; if
            // adbd is not listening there, connect throws.
            socket.connect(new java.net.InetSocketAddress("127.0.0.1",5555),3000);
            socket.setSoTimeout(10000);
            OutputStream out=socket.getOutputStream();
            DataInputStream in=new DataInputStream(socket.getInputStream());
            writeAdbMessage(out,aCNXN,0x01000001,4096,"host::aura\0".getBytes(StandardCharsets.UTF_8));
            AdbMessage message=readAdbMessage(in);
            // Tracks the AUTH round: the first token gets a signature, and any later AUTH means
            // the signature was refused, so the public key is offered instead.
            boolean signatureSent=false;
            while (message.command==aAUTH){
                if (!signatureSent){
                    // NONEwithRSA over the DigestInfo prefix plus the raw token yields a PKCS#1
                    // v1.5 signature that treats the token as a SHA-1 hash, which is what adbd
                    // checks.
                    Signature signature=Signature.getInstance("NONEwithRSA");
                    signature.initSign(rsa);
                    signature.update(sha1DigestInfo);
                    signature.update((byte[])message.payload);
                    writeAdbMessage(out,aAUTH,2,0,signature.sign());
                    signatureSent=true;
                } else {
                    // Sends the base64 public key followed by " aura@tv" and a NUL terminator as
                    // the key identity.
                    writeAdbMessage(out,aAUTH,3,0,
                            (Base64.encodeToString(toAdbPublicKey(rsa),Base64.NO_WRAP)+" aura@tv\0").getBytes(StandardCharsets.UTF_8));
                    // The next reply may wait on someone accepting the key on the device, so the
                    // read timeout grows to 60 seconds.
                    socket.setSoTimeout(60000);
                }
                message=readAdbMessage(in);
            }
            // Any non-AUTH reply other than CNXN ends the handshake here.
            if (message.command!=aCNXN) throw new IOException("adb: unexpected reply");
            socket.setSoTimeout(15000);
            // Opens a shell stream with local id 1; the command is sent as-is with no quoting, so
            // it runs exactly as the shell parses it.
            writeAdbMessage(out,aOPEN,1,0,("shell:"+command+"\0").getBytes(StandardCharsets.UTF_8));
            ByteArrayOutputStream output=new ByteArrayOutputStream();
            while (true){
                message=readAdbMessage(in);
                // Replies other than WRTE and CLSE, such as the OKAY that confirms the open, are
                // read and skipped.
                if (message.command==aWRTE){
                    output.write((byte[])message.payload);
                    // Each WRTE must be acknowledged with OKAY (local id 1, remote id from arg0)
                    // or adbd stops sending more data.
                    writeAdbMessage(out,aOKAY,1,message.arg0,null);
                } else if (message.command==aCLSE){
                    return output.toString("UTF-8");
                }
            }
        }
    }

    /** Reads one ADB packet: command, arg0, arg1 (ignored), payload length, then the payload. */
    public static AdbMessage readAdbMessage(DataInputStream in) throws IOException{
        // The header has six little-endian ints; readFully consumes all 24 bytes even though the
        // checksum and magic are not checked.
        byte[] header=new byte[24];
        in.readFully(header);
        ByteBuffer buffer=ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        AdbMessage message=new AdbMessage();
        message.command=buffer.getInt();
        message.arg0=buffer.getInt();
        buffer.getInt();
        int length=buffer.getInt();
        // Rejects negative or over 1 MiB lengths before allocating, so a corrupt header cannot
        // request a huge array.
        if (length<0 || length>1048576) throw new IOException("adb: bad length");
        byte[] payload=new byte[length];
        message.payload=payload;
        in.readFully(payload);
        return message;
    }

    /** Writes one ADB packet with its byte-sum checksum and inverted command as magic. */
    public static void writeAdbMessage(OutputStream out,int command,int arg0,int arg1,byte[] payload) throws IOException{
        // A null payload sends a header with length and checksum 0 and nothing after it.
        int length=payload==null ? 0 : payload.length;
        int checksum=0;
        // The checksum adds unsigned byte values, so 0xFF counts as 255, not -1.
        for (int i=0;i<length;i++) checksum+=payload[i]&0xff;
        ByteBuffer buffer=ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(command).putInt(arg0).putInt(arg1).putInt(length).putInt(checksum).putInt(~command);
        out.write(buffer.array());
        if (length>0) out.write(payload);
        out.flush();
    }

    /**
     * Returns the manifest body as UTF-8 text; any status other than 200 throws with the code in
     * the message.
     */
    public static String fetchUpdateManifest() throws IOException{
        HttpURLConnection connection=(HttpURLConnection)new URL("https://updates.example/updates/stable.json").openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(20000);
        if (connection.getResponseCode()!=200) throw new IOException("http "+connection.getResponseCode());
        ByteArrayOutputStream bytes=new ByteArrayOutputStream();
        byte[] buffer=new byte[2048];
        int read;
        try (InputStream in=connection.getInputStream()){
            while ((read=in.read(buffer))>0 && bytes.size()<20000) bytes.write(buffer,0,read);
        }
        connection.disconnect();
        return bytes.toString("UTF-8");
    }

    /**
     * Stores the pending update as JSON in the "aura_updater" preferences: flags under "code",
     * title under "name", packageName under "url", uri under "sha256" and shortcut under "notes".
     */
    public static void savePendingUpdate(Context context,ChannelInfo info){
        JSONObject object=new JSONObject();
        try {
            object.put("code",info.flags).put("name",info.title).put("url",info.packageName)
                    .put("sha256",info.uri).put("notes",info.shortcut);
        } catch (Exception ignored){}
        context.getSharedPreferences("aura_updater",Context.MODE_PRIVATE)
                .edit().putString("pending",object.toString()).apply();
    }

    /**
     * Guards the check-and-set of wallpapersSeeding so that two callers cannot both start a
     * seeding thread.
     */
    public static final Object wallpapersLock=new Object();
    /**
     * Synchronized on the class, so concurrent calls list the folders one at a time. It returns a
     * fresh copy so callers can change it without touching the cache. Own-folder files come before
     * the shared Pictures/AURA album, and the result is capped at 40.
     */
    public static synchronized ArrayList<File> getWallpapers(Context context){
        long now=android.os.SystemClock.elapsedRealtime();
        // now>=cacheTime guards against a cache time that is ahead of the clock; a hit inside the
        // 10-second window skips all disk access.
        if (cachedWallpapers!=null && now>=cacheTime && now-cacheTime<10000L) return new ArrayList<>(cachedWallpapers);
        // Triggered on every cache miss; it returns at once when seeding is running or already
        // recorded as done.
        seedWallpapersAsync(context);
        ArrayList<File> result=new ArrayList<>();
        File ownDir=getWallpaperDir(context);
        File albumDir=null;
        try {
            // Accessing shared storage can throw on some devices; albumDir then stays null and
            // listWallpapers treats it as empty.
            albumDir=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),"AURA");
        } catch (RuntimeException ignored){}
        for (File dir : new File[]{ownDir,albumDir}){
            for (File file : listWallpapers(dir)){
                result.add(file);
                // Stops at 40 across both folders, so a full own folder hides the album entirely.
                if (result.size()>=40){ cachedWallpapers=new ArrayList<>(result); cacheTime=android.os.SystemClock.elapsedRealtime(); return result; }
            }
        }
        cachedWallpapers=new ArrayList<>(result); cacheTime=android.os.SystemClock.elapsedRealtime();
        return result;
    }

    /**
     * Set under wallpapersLock before the seeding thread starts; nothing in the shown methods sets
     * it back, so at most one seeding thread starts per process.
     */
    public static boolean wallpapersSeeding;
    public static void seedWallpapersAsync(Context context){
        synchronized (wallpapersLock){
            if (wallpapersSeeding || LauncherHelper.getLauncherPrefs(context).getBoolean("aura_walls_seeded7",false)) return;
            wallpapersSeeding=true;
        }
        Context app=context.getApplicationContext();
        // Copying runs off the caller's thread with the application context so no Activity is
        // held. Clearing the cache afterwards makes the next getWallpapers list the new files.
        new Thread(() -> {
            seedBundledWallpapers(app);
            synchronized (AuraUtil.class){ cachedWallpapers=null; }
        },"aura-walls").start();
    }

    /**
     * Null when external app storage is unavailable, which makes seeding and listing of this
     * folder a no-op.
     */
    public static File getWallpaperDir(Context context){
        File external=context.getExternalFilesDir(null);
        return external!=null ? new File(external,"Wallpapers") : null;
    }

    public static void seedBundledWallpapers(Context context){
        SharedPreferences prefs=LauncherHelper.getLauncherPrefs(context);
        if (prefs.getBoolean("aura_walls_seeded7",false)) return;
        File dir=getWallpaperDir(context);
        if (dir==null) return;
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) return;
            String[] old={
                    "aura-dusk.jpg","aura-graphite.jpg","aura-orbit.jpg",
                    "aura-desert.jpg","aura-minimal.jpg","aura-stars.jpg",
                    "aura-beach.jpg","aura-nebula.jpg","aura-city.jpg","aura-lake.jpg"};
            // Removes earlier bundled files by fixed name before copying, so a renamed or dropped
            // bundle does not linger.
            for (String name : old) new File(dir,name).delete();
            String[] wallpapers=context.getAssets().list("aura_wallpapers");
            if (wallpapers!=null) for (String wallpaper : wallpapers){
                File local=new File(dir,wallpaper);
                // Existing files keep their content unless their name starts with "aura-"; those
                // are always overwritten by the asset copy.
                if (local.exists() && !wallpaper.startsWith("aura-")) continue;
                try (InputStream in=context.getAssets().open("aura_wallpapers/"+wallpaper);
                     FileOutputStream out=new FileOutputStream(local)){
                    byte[] buffer=new byte[16384];
                    int read;
                    while ((read=in.read(buffer))>0) out.write(buffer,0,read);
                }
            }
            // The done flag is written only if every copy succeeds; any IOException or
            // RuntimeException skips it, so seeding is retried on a later miss.
            prefs.edit().putBoolean("aura_walls_seeded7",true).apply();
        } catch (IOException | RuntimeException ignored){}
    }

    /**
     * Returns image files sorted by name and never null. A null or unreadable folder gives an
     * empty list.
     */
    public static ArrayList<File> listWallpapers(File dir){
        ArrayList<File> result=new ArrayList<>();
        File[] files=dir==null ? null : dir.listFiles();
        if (files==null) return result;
        Arrays.sort(files,Comparator.comparing(File::getName));
        for (File file : files){
            String name=file.getName().toLowerCase(java.util.Locale.ROOT);
            // Skips non-files and files that are empty or larger than 10 MiB (10485760 bytes).
            if (!file.isFile() || file.length()<=0 || file.length()>10485760L) continue;
            if (!name.endsWith(".jpg") && !name.endsWith(".jpeg") && !name.endsWith(".png") && !name.endsWith(".webp")) continue;
            result.add(file);
            // Caps one folder at 100 entries; getWallpapers applies its own lower limit of 40.
            if (result.size()==100) break;
        }
        return result;
    }

    /**
     * Starts a background fetch only when weather is switched on in "launcher_settings", no fetch
     * is running, a latitude is stored, and the cached temperature is missing or older than 30
     * minutes (1800000 ms). Otherwise it returns without calling onDone.
     */
    public static void refreshWeather(Context context,Runnable onDone){
        Context app=context.getApplicationContext();
        SharedPreferences prefs=LauncherHelper.getLauncherPrefs(app);
        if (!app.getSharedPreferences("launcher_settings",Context.MODE_PRIVATE).getBoolean("aura_weather_on",true)
                || weatherFetching || !prefs.contains("aura_weather_lat")) return;
        long now=System.currentTimeMillis();
        if (prefs.contains("aura_weather_temp")
                && now-prefs.getLong("aura_weather_at",0)<1800000L) return;
        weatherFetching=true;
        // The work and the onDone callback are delegated to TaskRunnable.
        new Thread(new TaskRunnable(app,onDone,14),"aura-weather").start();
    }

    /**
     * Builds "icon temperature°  place" from stored prefs, or "" when weather is off or no
     * temperature is stored yet.
     */
    public static String buildWeatherText(Context context){
        SharedPreferences prefs=LauncherHelper.getLauncherPrefs(context);
        if (!LauncherHelper.getLauncherPrefs(context).getBoolean("aura_weather_on",true)
                || !prefs.contains("aura_weather_temp")) return "";
        // Rounds to whole degrees; a positive value gets a "+" and zero gets none, so 3 shows
        // "+3°", 0 shows "0°" and -2 shows "-2°".
        int temperature=Math.round(prefs.getFloat("aura_weather_temp",0));
        String symbol=prefs.getString("aura_weather_symbol","");
        boolean night=symbol.endsWith("_night");
        // Strips the time-of-day suffix after noting night, so "partlycloudy_night" becomes
        // "partlycloudy" with night true and gets the cloud icon.
        String condition=symbol.replace("_day","").replace("_night","").replace("_polartwilight","");
        String icon;
        if (condition.contains("thunder")) icon="⛈";
        else if (condition.contains("snow") || condition.contains("sleet")) icon="❄";
        else if (condition.contains("rain") || condition.contains("shower")) icon="🌧";
        else if (condition.equals("fog")) icon="🌫";
        else if (condition.equals("cloudy")) icon="☁";
        else if (condition.equals("partlycloudy")) icon=night ? "☁" : "⛅";
        else if (condition.equals("fair")) icon=night ? "🌙" : "🌤";
        else if (condition.equals("clearsky")) icon=night ? "🌙" : "☀";
        else icon="☁";
        return icon+" "+(temperature>0?"+":"")+temperature+"°  "+prefs.getString("aura_weather_name","");
    }

    /**
     * Returns the whole UTF-8 body without a size cap. Non-200 throws, and the finally releases
     * the connection on every path.
     */
    public static String httpGet(String url) throws IOException{
        HttpURLConnection connection=(HttpURLConnection)new URL(url).openConnection();
        try {
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(12000);
            connection.setRequestProperty("User-Agent","AuraTV/1.0 (Android TV home screen)");
            if (connection.getResponseCode()!=200) throw new IOException("HTTP "+connection.getResponseCode());
            ByteArrayOutputStream bytes=new ByteArrayOutputStream();
            byte[] buffer=new byte[8192];
            int read;
            InputStream in=connection.getInputStream();
            while ((read=in.read(buffer))>0) bytes.write(buffer,0,read);
            return bytes.toString("UTF-8");
        } finally { connection.disconnect(); }
    }

    /**
     * Returns {posterUrl, text1} for the first of the first 12 rows whose title or subtitle
     * matches and has an https image; otherwise {"",""}. With singleResult it also accepts a lone
     * row that only has an image.
     */
    public static String[] querySuggestions(Context context,SearchableInfo searchable,
                                             String query,String normalizedQuery,boolean strict,boolean singleResult){
        String[] single=null;
        int total=0;
        try {
            Uri.Builder builder=new Uri.Builder()
                    .scheme(android.content.ContentResolver.SCHEME_CONTENT)
                    .authority(searchable.getSuggestAuthority());
            if (searchable.getSuggestPath()!=null) builder.appendEncodedPath(searchable.getSuggestPath());
            builder.appendPath(SearchManager.SUGGEST_URI_PATH_QUERY);
            String selection=searchable.getSuggestSelection();
            String[] args=selection!=null ? new String[]{query} : null;
            if (selection==null) builder.appendPath(query);
            try (Cursor cursor=context.getContentResolver().query(builder.build(),null,selection,args,null)){
                if (cursor==null) return new String[]{"",""};
                int t1i=cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
                int t2i=cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2);
                int posteri=cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE);
                int icon1i=cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1);
                int icon2i=cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_2);
                int examined=0;
                while (cursor.moveToNext()){
                    total++;
                    // Rows past the twelfth are still counted in total, so the singleResult check
                    // sees the true row count.
                    if (examined>=12) continue;
                    examined++;
                    String text1=t1i>=0?cursor.getString(t1i):null;
                    String candidate=normalizeTitle(text1);
                    String subtitle=normalizeTitle(t2i>=0?cursor.getString(t2i):null);
                    // Strict mode needs equal normalized titles. Otherwise a prefix either way
                    // within 2 characters also counts, so query "matrix" matches "matrix2" but not
                    // "matrixreloaded".
                    boolean matchesTitle=!candidate.isEmpty() && (candidate.equals(normalizedQuery) ||
                            !strict && ((candidate.startsWith(normalizedQuery) && candidate.length()-normalizedQuery.length()<=2) ||
                                    (normalizedQuery.startsWith(candidate) && normalizedQuery.length()-candidate.length()<=2)));
                    // The subtitle uses the same rule but must be at least 3 characters, so short
                    // subtitles cannot match by prefix.
                    boolean matchesSubtitle=subtitle.length()>=3 && (subtitle.equals(normalizedQuery) ||
                            !strict && ((subtitle.startsWith(normalizedQuery) && subtitle.length()-normalizedQuery.length()<=2) ||
                                    (normalizedQuery.startsWith(subtitle) && normalizedQuery.length()-subtitle.length()<=2)));
                    String poster=null;
                    // Takes the first of card image, icon 1 and icon 2 that is an http or https
                    // URL, rewriting http to https; content or resource URIs are skipped.
                    for (int col : new int[]{posteri,icon1i,icon2i}){
                        if (col<0) continue;
                        String value=cursor.getString(col);
                        if (value==null) continue;
                        if (value.startsWith("http://")) value="https://"+value.substring(7);
                        if (value.startsWith("https://")){ poster=value; break; }
                    }
                    // Remembers the first row in case it turns out to be the only one.
                    if (total==1){ single=new String[]{poster,text1==null?"":text1}; }
                    if ((matchesTitle || matchesSubtitle) && poster!=null){
                        return new String[]{poster,text1==null?"":text1};
                    }
                }
            }
        } catch (RuntimeException ignored){
            return new String[]{"",""};
        }
        // The lone row is accepted only if it also had a usable image.
        if (singleResult && total==1 && single!=null && single[0]!=null) return single;
        return new String[]{"",""};
    }

    /**
     * Tries each global-search source whose package is a key in LauncherHelper.getSearchApps and
     * returns the first non-empty poster result. Normalized queries under 2 characters return
     * {"",""} at once.
     */
    public static String[] querySuggestionsAny(Context context,String query,boolean strict){
        try {
            SearchManager searchManager=(SearchManager)context.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager==null) return new String[]{"",""};
            TreeMap installed=LauncherHelper.getSearchApps(context);
            String normalizedQuery=normalizeTitle(query);
            if (normalizedQuery.length()<2) return new String[]{"",""};
            for (SearchableInfo searchable : searchManager.getSearchablesInGlobalSearch()){
                ComponentName activity=searchable.getSearchActivity();
                if (activity==null || searchable.getSuggestAuthority()==null ||
                        !installed.containsKey(activity.getPackageName())) continue;
                String[] result=querySuggestions(context,searchable,query,normalizedQuery,strict,false);
                if (!result[0].isEmpty()) return result;
            }
        } catch (RuntimeException ignored){}
        return new String[]{"",""};
    }

    /**
     * Same lookup limited to one package that must be in the search-apps map. It always uses loose
     * matching and accepts a lone result with an image.
     */
    public static String[] querySuggestionsForPackage(Context context,String packageName,String query){
        try {
            SearchManager searchManager=(SearchManager)context.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager==null) return new String[]{"",""};
            TreeMap installed=LauncherHelper.getSearchApps(context);
            if (!installed.containsKey(packageName)) return new String[]{"",""};
            String normalizedQuery=normalizeTitle(query);
            if (normalizedQuery.length()<2) return new String[]{"",""};
            for (SearchableInfo searchable : searchManager.getSearchablesInGlobalSearch()){
                ComponentName activity=searchable.getSearchActivity();
                if (activity==null || searchable.getSuggestAuthority()==null || !packageName.equals(activity.getPackageName())) continue;
                String[] result=querySuggestions(context,searchable,query,normalizedQuery,false,true);
                if (!result[0].isEmpty()) return result;
            }
        } catch (RuntimeException ignored){}
        return new String[]{"",""};
    }

    /**
     * Finds the local-server file whose normalized file name contains the normalized title (the
     * folders of its path left out, so a season pack's title does not pick its sample), preferring
     * the smallest leftover length. It returns a ResultRow whose title holds the hash, count the
     * file id and posterUri the local stream URL; otherwise null.
     */
    public static ResultRow findTorrentStream(String title){
        String response=postTorrentRequest(8090,4000,"{\"action\":\"list\"}");
        // An empty reply covers every failure of postTorrentRequest, including no server on port
        // 8090.
        if (response.isEmpty()){ android.util.Log.d("AuraMedia","server list unavailable"); return null; }
        try {
            JSONArray torrents=new JSONArray(response);
            android.util.Log.d("AuraMedia","server list "+torrents.length()+" torrents");
            String target=(title==null?"":title.toLowerCase(java.util.Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", ""))
                    .replaceFirst("(?i)(mkv|mp4|avi|m4v|ts|webm)$", "");
            // Targets under 6 characters are rejected so short titles do not match unrelated
            // files.
            if (target.length()<6) return null;
            ResultRow found=null;
            int bestLeftover=Integer.MAX_VALUE;
            for (int i=0;i<torrents.length();i++){
                JSONObject torrent=torrents.optJSONObject(i);
                if (torrent==null) continue;
                String torrentHash=torrent.optString("hash","");
                JSONArray files=torrent.optJSONArray("file_stats");
                android.util.Log.d("AuraMedia","server list torrent "+torrent.optString("title")+" files="+(files==null?0:files.length()));
                if (torrentHash.isEmpty() || files==null) continue;
                for (int j=0;j<files.length();j++){
                    JSONObject file=files.optJSONObject(j);
                    if (file==null) continue;
                    String path=file.optString("path","");
                    int id=file.optInt("id",0);
                    String name=new File(path).getName().toLowerCase(java.util.Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", "")
                            .replaceFirst("(?i)(mkv|mp4|avi|m4v|ts|webm)$", "");
                    // Ids of 0 or below are skipped; a missing id reads as 0 and is skipped too.
                    if (id<=0 || !name.contains(target)) continue;
                    // the file name closest in length to the title wins
                    int leftover=name.length()-target.length();
                    if (leftover>=0 && leftover<bestLeftover){
                        bestLeftover=leftover;
                        {
                            found=new ResultRow();
                            found.packageName="";
                            found.key="";
                            found.uri="";
                            found.posterUri="";
                            found.title=torrentHash;
                            found.count=id;
                            // The fields are filled from the torrent as follows: packageName from
                            // "poster", key from "name" falling back to "title", and uri from
                            // "title".
                            found.packageName=torrent.optString("poster","");
                            found.key=torrent.optString("name","");
                            if (found.key.isEmpty()) found.key=torrent.optString("title","");
                            found.uri=torrent.optString("title","");
                            // The stream URL uses only the last path segment, URL-encoded, plus
                            // the hash and file index as query parameters.
                            found.posterUri="http://localhost:8090/stream/"
                                    +Uri.encode(new File(path).getName())+"?link="+torrentHash+"&index="+id+"&play";
                        }
                    }
                }
            }
            return found;
        } catch (Exception e){ android.util.Log.d("AuraMedia","server list unreadable: "+e); return null; }
    }

    /** Posts a JSON request to the local torrent server; an empty string on any failure. */
    public static String postTorrentRequest(int port,int readTimeout,String body){
        // Any exception, such as a refused connection, a timeout or a bad reply, gives "" to the
        // caller.
        try {
            HttpURLConnection connection=(HttpURLConnection)new URL("http://127.0.0.1:"+port+"/torrents").openConnection();
            // A 1.5-second connect limit keeps the call short when no server is listening.
            connection.setConnectTimeout(1500);
            connection.setReadTimeout(readTimeout);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type","application/json");
            connection.setDoOutput(true);
            try (OutputStream out=connection.getOutputStream()){ out.write(body.getBytes("UTF-8")); }
            if (connection.getResponseCode()!=200){ connection.disconnect(); return ""; }
            ByteArrayOutputStream bytes=new ByteArrayOutputStream();
            byte[] buffer=new byte[4096];
            int read;
            try (InputStream in=connection.getInputStream()){
                while ((read=in.read(buffer))>0 && bytes.size()<200000) bytes.write(buffer,0,read);
            }
            connection.disconnect();
            return bytes.toString("UTF-8");
        } catch (Exception ignored){ return ""; }
    }

    /** Whether the local torrent server holds a torrent whose data matches the title; true when the URI carries no hash. */
    public static boolean isTorrentAvailable(Uri magnet,String title){
        String hash=extractHash(magnet);
        if (hash==null) return true;
        // Queries the port named in the URI, falling back to 8090 when none is given.
        int port=magnet.getPort()>0?magnet.getPort():8090;
        String response=postTorrentRequest(port,3000,"{\"action\":\"get\",\"hash\":\""+hash+"\"}");
        if (response.isEmpty()) return false;
        String normalizedTitle=title.toLowerCase(java.util.Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+","");
        String target=normalizedTitle.replaceFirst("(?i)(mkv|mp4|avi|m4v|ts|webm)$","");
        // Titles that normalize to under 6 characters count as unavailable.
        if (target.length()<6) return false;
        // This is a plain substring test over the whole normalized reply, so a match can come from
        // any field in it.
        return response.toLowerCase(java.util.Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+","").contains(target);
    }

    public static String extractHash(Uri uri){
        if (uri==null || uri.getHost()==null) return null;
        String host=uri.getHost();
        if (!host.equals("localhost") && !host.equals("127.0.0.1")) return null;
        String hash=uri.getQueryParameter("hash");
        if (hash==null) hash=uri.getQueryParameter("link");
        return hash!=null && hash.matches("[0-9a-fA-F]{40}") ? hash : null;
    }

    /**
     * Looks up the value for the last path segment of file among "key=value" lines, so "a/b/level"
     * with line "level = 12" gives 12. The first matching line decides: "-" gives -1, unparsable
     * text gives null, and no match gives null.
     */
    public static Integer findIntProperty(String file,List<String> lines){
        if (file==null || lines==null) return null;
        String name=file.substring(file.lastIndexOf('/')+1);
        for (String line : lines){
            if (line==null) continue;
            int separator=line.indexOf('=');
            if (separator>0 && line.substring(0,separator).trim().equals(name)){
                String value=line.substring(separator+1).trim();
                if (value.equals("-")) return -1;
                try { return Integer.parseInt(value); } catch (NumberFormatException ignored){ return null; }
            }
        }
        return null;
    }

    /**
     * Posts the query to YouTube's own web search (youtubei) and returns the result sections, or
     * null when the request fails or the reply lacks them.
     */
    public static JSONArray youtubeSearchSections(String title){
        HttpURLConnection connection=null;
        try {
            String body=new JSONObject()
                    .put("context",new JSONObject().put("client",new JSONObject()
                            .put("clientName","WEB").put("clientVersion","2.20241111.01.00")
                            .put("hl",java.util.Locale.getDefault().getLanguage())
                            .put("gl",java.util.Locale.getDefault().getCountry().isEmpty()?"US":java.util.Locale.getDefault().getCountry())))
                    .put("query",title).toString();
            connection=(HttpURLConnection)new URL("https://www.youtube.com/youtubei/v1/search?prettyPrint=false").openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type","application/json");
            connection.setRequestProperty("User-Agent","Mozilla/5.0 (Linux; Android 11; TV) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36");
            connection.getOutputStream().write(body.getBytes("UTF-8"));
            if (connection.getResponseCode()!=200) return null;
            ByteArrayOutputStream bytes=new ByteArrayOutputStream();
            byte[] buffer=new byte[16384];
            int read;
            InputStream in=connection.getInputStream();
            while ((read=in.read(buffer))>0) bytes.write(buffer,0,read);
            JSONObject root=new JSONObject(bytes.toString("UTF-8"));
            // Walks the fixed path
            // contents.twoColumnSearchResultsRenderer.primaryContents.sectionListRenderer.contents;
            // any missing link returns null.
            JSONObject contents=root.optJSONObject("contents");
            JSONObject column=contents==null?null:contents.optJSONObject("twoColumnSearchResultsRenderer");
            JSONObject main=column==null?null:column.optJSONObject("primaryContents");
            JSONObject list=main==null?null:main.optJSONObject("sectionListRenderer");
            JSONArray sections=list==null?null:list.optJSONArray("contents");
            return sections;
        } catch (Exception ignored){
            return null;
        } finally {
            // The connection is released whether the search returned sections, returned null, or
            // threw.
            if (connection!=null) connection.disconnect();
        }
    }

    /**
     * Searches YouTube for a video whose normalized title equals the normalized query and whose
     * length is within 3 seconds of durationMs. Returns its id in first and a thumbnail URL built
     * from the id in second, or null.
     */
    public static StringPair searchYoutubeTrailer(String title,long durationMs){
        try {
            JSONArray sections=youtubeSearchSections(title);
            if (sections==null) return null;
            String normalizedTitle=title.toLowerCase(java.util.Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+","");
            long wantedSeconds=durationMs>0?durationMs/1000L:-1;
            for (int i=0;i<sections.length();i++){
                JSONObject section=sections.getJSONObject(i).optJSONObject("itemSectionRenderer");
                JSONArray items=section==null?null:section.optJSONArray("contents");
                if (items==null) continue;
                for (int j=0;j<items.length();j++){
                    JSONObject video=items.getJSONObject(j).optJSONObject("videoRenderer");
                    if (video==null) continue;
                    String id=video.optString("videoId","");
                    JSONArray runs=video.optJSONObject("title")==null?null:video.getJSONObject("title").optJSONArray("runs");
                    String videoTitle=runs==null||runs.length()==0?"":runs.getJSONObject(0).optString("text","");
                    videoTitle=videoTitle==null?"":videoTitle.toLowerCase(java.util.Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+","");
                    // Only an exact normalized title match counts; the first title run is the only
                    // part compared.
                    if (id.isEmpty() || !videoTitle.equals(normalizedTitle)) continue;
                    String length=video.optJSONObject("lengthText")==null?null:video.getJSONObject("lengthText").optString("simpleText","");
                    long seconds=-1;
                    if (length!=null && !length.isEmpty()){
                        seconds=0;
                        // Parses "h:m:s" or "m:s" by repeated times-60, so "1:02:03" gives 3723
                        // seconds; any unparsable part makes the length unknown (-1).
                        for (String part : length.split(":")){
                            try { seconds=seconds*60+Long.parseLong(part.trim()); }
                            catch (NumberFormatException rejected){ seconds=-1; break; }
                        }
                    }
                    // Unknown lengths on either side accept the first title match. durationMs
                    // 125000 gives 125 seconds, so 122 to 128 is accepted.
                    if (wantedSeconds<=0 || seconds<=0 || Math.abs(seconds-wantedSeconds)<=3){
                        StringPair trailer=new StringPair();
                        trailer.second="";
                        trailer.first=id;
                        trailer.second="https://i.ytimg.com/vi/"+id+"/hqdefault.jpg";
                        return trailer;
                    }
                }
            }
        } catch (Exception ignored){
        }
        return null;
    }
}
