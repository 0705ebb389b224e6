/*
 * Turns a binary dive log file into a GPX-style XML document. readFile reads the dive header at
 * file offset 32 into logHeader, then walks tagged mark records from offset 548 to the end of the
 * file into _logs. writeGPx writes the header fields as metadata and each stored mark as one track
 * point extension, and println also copies every line into tempOutput for getGpxContent. All of
 * this is instance state, so readFile must succeed before writeGPx, and _logs keeps growing across
 * readFile calls until reset is called. The class also holds fixed-layout parsers for sport
 * records (run, bike, swim, lap, summary) and shared little-endian decoding helpers.
 */
package com.miviria.divestory.datas.converts;

import android.content.Context;
import android.util.Log;

import com.miviria.divestory.utils.consts.Consts;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

public class MwBinReader {
    private static final String TAG = "MwBinReader";
    /**
     * Number of headers parsed by the last readFile call: it is set to 0 at the start of each call
     * and raised to 1 only when the file is longer than SIZE_MARK_LOG_HEADER.
     */
    int _summary_num = 0;
    /**
     * Five fixed slots. generateTrackSummary indexes them directly and returns an empty string for
     * any idx of 5 or more.
     */
    MwSavingSummary[] _summary = new MwSavingSummary[5];
    /**
     * Parsed marks in file order. readFile only appends to this list, so a second readFile without
     * reset adds the new marks after the old ones.
     */
    ArrayList<MwSavingObj> _logs = new ArrayList<MwSavingObj>();
    /**
     * Error flag where true means failure. readSummary and readFile return it, and writeGPx
     * refuses to write while it is set.
     */
    boolean _err = false;
    /**
     * Only isMultiSport reads this, and nothing in this class sets it to true.
     */
    boolean bIsMultiSport = false;
    Context context;

    // For dive log
    MarkLogHeader logHeader;
    /**
     * Header byte counts for the old and new layout. Both fit in the 512-byte buffer that
     * readSummary and readFile allocate.
     */
    public static final int SIZE_MARK_LOG_HEADER  = 280;
    public static final int SIZE_MARK_LOG_HEADER_NEW = 360;
    /**
     * Each mark size counts its 1-byte type tag. readFile reads the tag first and then size - 1
     * payload bytes. For example, a depth mark is 6 = tag + checksum + 2 depth bytes + 2
     * temperature bytes.
     */
    public static final int SIZE_MARK_DEPTH       = 6;
    public static final int SIZE_MARK_ALARM       = 8;
    public static final int SIZE_MARK_DECO        = 8;
    public static final int SIZE_MARK_USER        = 8;
    public static final int SIZE_MARK_TISSUE_N2   = 36;
    public static final int SIZE_MARK_SYSTEM      = 6;

    public static final int DMT_STATE_UPDATE = 0;
    public static final int DMT_STOP_UPDATE  = 1;

    // Mark types
    public static final int MARK_TYPE_MT_DEPTH   = 0x51;
    /**
     * The tags are compared against a single byte decoded by byte2Int, which is signed. All of
     * these values are below 0x80, so they match as positive ints, and a tag byte of 0x80 or more
     * would fall to the default branch.
     */
    public static final int MARK_TYPE_MT_ALARM   = 0x52;
    public static final int MARK_TYPE_MT_DECO    = 0x54;
    public static final int MARK_TYPE_MT_TISSUE_N2 = 0x58;
    public static final int MARK_TYPE_MT_USER        = 0x5A;
    public static final int MARK_TYPE_MT_SYSTEM  = 0x5F;

    /**
     * Stays null until the first println call. Neither writeGPx nor reset clears it, so lines from
     * several writeGPx calls pile up here.
     */
    private ArrayList<String> tempOutput = null;

    public ArrayList<String> getTempOutput() {
        return tempOutput;
    }

    /**
     * Joins every line that println has recorded, each of which already ends in CRLF. Returns an
     * empty string if nothing has been printed yet.
     */
    public String getGpxContent() {
        if (tempOutput == null) {
            Log.e(TAG, "getTrackString tempOutput null");
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String line : tempOutput) {
            sb.append(line);
        }

        return sb.toString();
    }

    /**
     * One formatter shared by all instances. The literal 'Z' is only text, so the output is UTC
     * only because the constructor sets the UTC zone on this shared object.
     */
    static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    public MwBinReader() {
        TIMESTAMP_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    /**
     * Used only by writeGPx to look up the app version. Without a context, that lookup fails and
     * the reader element stays "Android".
     */
    public void setContext(Context mContext){
        context = mContext;
    }
    public int getSummaryNum(){
        return _summary_num;
    }
    /**
     * Returns slot 0 of _summary. readSummary and readFile fill logHeader, not this array.
     */
    public MwSavingSummary getSummary(){
        return _summary[0];
    }

    /**
     * Parses only the dive header into logHeader and skips the mark records. Like readFile, it
     * returns true on failure and false on success.
     */
    public boolean readSummary(String path) {
        _err = false;

        try {
            byte[] b = new byte[512];

            RandomAccessFile raf = new RandomAccessFile(path, "r");
            long file_len = raf.length();
            Log.e(TAG,"readSummary>> " + path);
            Log.e(TAG,"    file_len>> " + file_len);

            // The header starts at MW_HEADER_SIZE, so a file that passes this check may still hold
            // fewer bytes than the read asks for. Any bytes that are not read stay zero in the new
            // buffer and parse as zero fields.
            if (file_len > SIZE_MARK_LOG_HEADER) {
                // Read summary
                raf.seek(MW_HEADER_SIZE);
                // b holds 512 bytes; the first 280 are filled here, 360 with the newer log format.
                raf.read(b, 0, Consts.newDiveLog ? SIZE_MARK_LOG_HEADER_NEW : SIZE_MARK_LOG_HEADER);

                Log.e(TAG,"    >> MarkLogHeader.instance");
                // Replaces any earlier header. On the failure branch, the previous logHeader is
                // kept.
                logHeader = MarkLogHeader.instance(b);
            } else {
                _err = true;
            }

            raf.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Any I/O or parse exception only sets the flag. The caller sees true and gets no
            // details beyond the stack trace.
            _err = true;
        }
        Log.e(TAG,"    _err>> " + _err);
        return this._err;
    }

    /**
     * Reads the header the same way readSummary does, then decodes marks. Returns true on failure.
     * The marks are appended to _logs, so call reset first when reusing the reader for another
     * file.
     */
    public boolean readFile(String path) {
        this._err = false;

        try {
            byte[] b = new byte[512];

            RandomAccessFile raf = new RandomAccessFile(path, "r");
            long file_len = raf.length();

            // Set to 0 here and raised to 1 only when the header is parsed. A short file therefore
            // leaves 0 here and _err true, but the mark loop below still runs.
            _summary_num = 0;
            if (file_len > SIZE_MARK_LOG_HEADER) {
                // Read summary
                raf.seek(MW_HEADER_SIZE);
                raf.read(b, 0, Consts.newDiveLog ? SIZE_MARK_LOG_HEADER_NEW : SIZE_MARK_LOG_HEADER);

                logHeader = MarkLogHeader.instance(b);
                _summary_num++;
            } else {
                _err = true;
            }

            // read logs
            long idx_logs = file_len - MW_DATA_SYNC_ADDR;
            if (idx_logs > 0) {
                // Marks begin at a fixed offset, past both header layouts, so the loop does not
                // depend on where the header read stopped.
                raf.seek(MW_DATA_SYNC_ADDR);
                while (idx_logs > 0) {
                    // Reads the 1-byte tag into b[0]. The payload read below then overwrites b
                    // from index 0, so each instance parser sees the first byte after the tag at
                    // index 0.
                    idx_logs -= raf.read(b, 0, 1);
                    switch (byte2Int(b, 0, 1)) {
                        case MARK_TYPE_MT_DEPTH:
                            // Reads the 5 payload bytes (SIZE_MARK_DEPTH minus its tag). The same
                            // pattern repeats for each mark type below.
                            idx_logs -= raf.read(b, 0, SIZE_MARK_DEPTH - 1);
                            MarkDepth lgd = MarkDepth.instance(b);
                            if (lgd != null)
                                _logs.add(lgd);
                            break;
                        case MARK_TYPE_MT_TISSUE_N2:
                            idx_logs -= raf.read(b, 0, SIZE_MARK_TISSUE_N2 - 1);
                            MarkTissueN2 lgt = MarkTissueN2.instance(b);
                            if (lgt != null)
                                _logs.add(lgt);
                            break;
                        case MARK_TYPE_MT_SYSTEM:
                            idx_logs -= raf.read(b, 0, SIZE_MARK_SYSTEM - 1);
                            MarkSystem lsys = MarkSystem.instance(b);
                            if (lsys != null) {
                                Log.e(TAG,"add system");
                                _logs.add(lsys);
                            }
                            break;
                        case MARK_TYPE_MT_DECO:
                            idx_logs -= raf.read(b, 0, SIZE_MARK_DECO - 1);
                            MarkDeco ldeco = MarkDeco.instance(b);
                            if (ldeco != null)
                                _logs.add(ldeco);
                            break;
                        case MARK_TYPE_MT_ALARM:
                            idx_logs -= raf.read(b, 0, SIZE_MARK_ALARM - 1);
                            MarkAlarm lalm = MarkAlarm.instance(b);
                            if (lalm != null)
                                _logs.add(lalm);
                            break;
                        // User marks are skipped by reading their 7 payload bytes, but nothing is
                        // stored, so they never become track points in writeGPx.
                        case MARK_TYPE_MT_USER:
                            idx_logs -= raf.read(b, 0, SIZE_MARK_USER - 1);
                            Log.e(TAG,"add MARK_TYPE_MT_USER");
                            break;
                        // An unknown tag consumes only its own byte, so the next byte is treated
                        // as a tag on the next pass of the loop.
                        default:
                            break;
                    }
                }
            }

            raf.close();
        } catch (Exception e) {
            // Any exception sets the flag, and marks already appended stay in _logs.
            this._err = true;
        }

        return this._err;
    }

    /**
     * Builds an extensions fragment for summary slot idx. Slots 1 and 3 are always labelled
     * transition areas, and the other slots map sport_mode 0, 1 and 2 to running, cycling and
     * swimming. The mode values 3, 5 and 6 used below equal MW_TYPE_LOG_SWIM_POOL, MW_TYPE_LOG_T
     * and MW_TYPE_LOG_INDOOR.
     */
    private String generateTrackSummary(int idx, int mode) {
        String ret="";

        if (idx>=5)
            return ret;

        if (_summary != null) {
            ret = "<extensions>";

            if (idx == 1 || idx == 3) {
                ret+=("<sportmode>transition_area</sportmode>");
            } else {
                // sport_mode is a byte, and values other than 0, 1 and 2 add no sportmode element.
                switch (this._summary[idx].sport_mode) {
                    case 0: //RUN
                        ret+= ("<sportmode>running</sportmode>");
                        break;
                    case 1: //BIKE
                        ret+= ("<sportmode>cycling</sportmode>");
                        break;
                    case 2: //SWIM
                        ret+= ("<sportmode>swimming</sportmode>");
                        ret+= ("<strokestyle>" + this._summary[idx].stroke_style + "</strokestyle>");
                        break;
                    default:
                        break;
                }
            }
            // The raw distance is divided by 10 and then by 1000. For example, 123450 gives
            // 12345.0 and then 12.345. Mode 5 writes the distance, kcal and total_asc elements
            // even when they are zero.
            if (this._summary[idx].total_dist > 0 || mode == 5) {
                ret += "<total_dist>" + (this._summary[idx].total_dist / 10f / 1000f) + "</total_dist>";
            }

            if (this._summary[idx].total_cal > 0 || mode == 5) {
                ret += "<kcal>" + this._summary[idx].total_cal + "</kcal>";
            }

            if (this._summary[idx].total_asc > 0 || mode == 5) {
                ret += "<total_asc>" + this._summary[idx].total_asc + "</total_asc>";
            }

            // Mode 3 or 6 adds the indoor flag after the totals.
            if(mode == 3 || mode == 6) {
                ret+=(  "<indoor>1</indoor>");
            }

            ret+=( "</extensions>");
        }

        return ret;
    }

    public boolean isMultiSport() {
        return bIsMultiSport;
    }

    /**
     * Lists which of these conditions hold: the error flag, a null _summary, and an empty _logs.
     * The names are joined with commas, and the result is an empty string when none apply.
     */
    public String debugWrite() {

        String tmp = "";
        if(_err) tmp+="_err, ";
        if(_summary == null) tmp+="_summary, ";
        if(_logs.size() == 0) tmp+="_logs";

        return tmp;
    }

    /**
     * Needs a successful readFile first: it writes nothing unless the error flag is clear, a
     * header was parsed and at least one mark was stored. Returns true only after the whole
     * document has been written and closed.
     */
    public boolean writeGPx(String path) {
        boolean written = false;

        if (this._err
                || logHeader == null
                || this._logs.size() == 0) {
            return false;
        }

        try {
            File file = new File(path);

            PrintWriter writer = null;
            FileOutputStream out;

            // Creates or truncates the file at path. A missing directory throws
            // FileNotFoundException, which is handled at the end.
            out = new FileOutputStream(file);
            writer = new PrintWriter(out);
            String tmp = null;

            println(writer, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            println(writer, "<gpx");
            println(writer, " version=\"1.1\"");
            println(writer, " creator=\"divelog.example utc\"");
            println(writer, " xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd http://www.garmin.com/xmlschemas/GpxExtensions/v3 http://www.garmin.com/xmlschemas/GpxExtensionsv3.xsd http://www.garmin.com/xmlschemas/TrackPointExtension/v1 http://www.garmin.com/xmlschemas/TrackPointExtensionv1.xsd\"");
            println(writer, " xmlns=\"http://www.topografix.com/GPX/1/1\"");
            println(writer, " xmlns:gpxtpx=\"http://www.garmin.com/xmlschemas/TrackPointExtension/v1\"");
            println(writer, " xmlns:gpxx=\"http://www.garmin.com/xmlschemas/GpxExtensions/v3\"");
            println(writer, " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");

            println(writer, "<metadata>");
            String reader = "Android";
            // A null context or a failed package lookup lands in the empty catch, and reader stays
            // "Android".
            try {
                reader = "Android App " + this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
            } catch (Exception e) {
            }
            println(writer, "<reader>" + reader + "</reader>");
            // startUtc holds seconds and Date expects milliseconds. Because startUtc is a long,
            // the multiplication by 1000 cannot overflow an int.
            Date date = new Date(logHeader.startUtc * 1000);
            tmp = "<time>" + TIMESTAMP_FORMAT.format(date) + "</time>";
            println(writer, tmp);
            // Add MarkLogHeader info
            tmp = "<logIndex>" + logHeader.logIndex + "</logIndex>";
            println(writer, tmp);
            tmp = "<startUtc>" + logHeader.startUtc + "</startUtc>";
            println(writer, tmp);
            tmp = "<endUtc>" + logHeader.endUtc + "</endUtc>";
            println(writer, tmp);
            tmp = "<timeZone>" + logHeader.timeZone + "</timeZone>";
            println(writer, tmp);
            tmp = "<startYear>" + logHeader.startYear + "</startYear>";
            println(writer, tmp);
            tmp = "<startMonth>" + logHeader.startMonth + "</startMonth>";
            println(writer, tmp);
            tmp = "<startDay>" + logHeader.startDay + "</startDay>";
            println(writer, tmp);
            tmp = "<startHour>" + logHeader.startHour + "</startHour>";
            println(writer, tmp);
            tmp = "<startMinute>" + logHeader.startMinute + "</startMinute>";
            println(writer, tmp);
            tmp = "<startSecond>" + logHeader.startSecond + "</startSecond>";
            println(writer, tmp);
            tmp = "<endYear>" + logHeader.endYear + "</endYear>";
            println(writer, tmp);
            tmp = "<endMonth>" + logHeader.endMonth + "</endMonth>";
            println(writer, tmp);
            tmp = "<endDay>" + logHeader.endDay + "</endDay>";
            println(writer, tmp);
            tmp = "<endHour>" + logHeader.endHour + "</endHour>";
            println(writer, tmp);
            tmp = "<endMinute>" + logHeader.endMinute + "</endMinute>";
            println(writer, tmp);
            tmp = "<endSecond>" + logHeader.endSecond + "</endSecond>";
            println(writer, tmp);
            tmp = "<diveType>" + logHeader.diveType + "</diveType>";
            println(writer, tmp);
            tmp = "<diveTime>" + logHeader.diveTime + "</diveTime>";
            println(writer, tmp);
            tmp = "<maxDepth>" + logHeader.maxDepth + "</maxDepth>";
            println(writer, tmp);
            tmp = "<avgDepth>" + logHeader.avgDepth + "</avgDepth>";
            println(writer, tmp);
            tmp = "<minTemp>" + logHeader.minTemp + "</minTemp>";
            println(writer, tmp);
            tmp = "<startLat>" + logHeader.startLatitude+ "</startLat>";
            println(writer, tmp);
            tmp = "<startLon>" + logHeader.startLongitude + "</startLon>";
            println(writer, tmp);
            tmp = "<endLat>" + logHeader.endLatitude + "</endLat>";
            println(writer, tmp);
            tmp = "<endLon>" + logHeader.endLongitude + "</endLon>";
            println(writer, tmp);

            Log.e(TAG,"percentageO2_1>> " + logHeader.percentageO2[0]);
            // Only the first of the five O2 slots is exported.
            tmp = "<percentageO2_1>" + logHeader.percentageO2[0] + "</percentageO2_1>";
            println(writer, tmp);

            println(writer, "</metadata>");

            println(writer, "<trk>");
            println(writer, "<trkseg>");

            // Each stored mark becomes one trkpt with no lat or lon attributes, and its values go
            // into the TrackPointExtension.
            for (int i = 0; i < _logs.size(); i++) {
                println(writer, "<trkpt>");
                println(writer, "<extensions>");
                println(writer, "<gpxtpx:TrackPointExtension>");

                MwSavingObj mso = _logs.get(i);
                // The cast is chosen by the type tag that each Mark instance method sets, so a tag
                // must always match its subclass. The switch covers the five mark kinds that
                // readFile stores.
                switch (mso.type) {
                    case MARK_TYPE_MT_DEPTH:
                        tmp = "<gpxtpx:depth>" + ((MarkDepth)mso).depth + "</gpxtpx:depth>";
                        println(writer, tmp);
                        tmp = "<gpxtpx:tempature>" + ((MarkDepth)mso).temperature + "</gpxtpx:tempature>";
                        println(writer, tmp);
                        break;
                    case MARK_TYPE_MT_TISSUE_N2:
                        tmp = "<gpxtpx:diveTime>" + ((MarkTissueN2)mso).diveTime + "</gpxtpx:diveTime>";
                        println(writer, tmp);
                        break;
                    case MARK_TYPE_MT_SYSTEM:
                        tmp = "<gpxtpx:systemMarkType>" + ((MarkSystem)mso).systemMarkType + "</gpxtpx:systemMarkType>";
                        println(writer, tmp);
                        tmp = "<gpxtpx:value1>" + ((MarkSystem)mso).value1 + "</gpxtpx:value1>";
                        println(writer, tmp);
                        tmp = "<gpxtpx:value2>" + ((MarkSystem)mso).value2 + "</gpxtpx:value2>";
                        println(writer, tmp);
                        break;
                    case MARK_TYPE_MT_DECO:
                        tmp = "<gpxtpx:decoMarkType>" + ((MarkDeco)mso).decoMarkType + "</gpxtpx:decoMarkType>";
                        println(writer, tmp);
                        tmp = "<gpxtpx:time>" + ((MarkDeco)mso).time + "</gpxtpx:time>";
                        println(writer, tmp);
                        tmp = "<gpxtpx:value1>" + ((MarkDeco)mso).value1 + "</gpxtpx:value1>";
                        println(writer, tmp);
                        tmp = "<gpxtpx:value2>" + ((MarkDeco)mso).value2 + "</gpxtpx:value2>";
                        println(writer, tmp);
                        break;
                    case MARK_TYPE_MT_ALARM:
                        tmp = "<gpxtpx:almType>" + ((MarkAlarm)mso).almType + "</gpxtpx:almType>";
                        println(writer, tmp);
                        tmp = "<gpxtpx:time>" + ((MarkAlarm)mso).time + "</gpxtpx:time>";
                        println(writer, tmp);
                        tmp = "<gpxtpx:depth>" + ((MarkAlarm)mso).depth + "</gpxtpx:depth>";
                        println(writer, tmp);
                        tmp = "<gpxtpx:value>" + ((MarkAlarm)mso).value + "</gpxtpx:value>";
                        println(writer, tmp);
                        break;
                    // Any other tag still produces an empty trkpt and extension block.
                    default:
                        break;
                }

                println(writer, "</gpxtpx:TrackPointExtension>");
                println(writer, "</extensions>");
                println(writer, "</trkpt>");
            }
            println(writer, "</trkseg>");
            println(writer, "</trk>");
            println(writer, "</gpx>");

            // Closing flushes the buffered output. PrintWriter does not throw on write errors, so
            // written becomes true even if a write failed.
            writer.close();
            written = true;
        } catch (FileNotFoundException e) {
            Log.e("MyTracks", "Failed to open output file.", e);
        }

        return written;
    }

    /**
     * Clears the error flag and the marks. It also sets _summary to null, which debugWrite then
     * reports. logHeader, _summary_num and tempOutput are left as they are.
     */
    public void reset() {
        _err = false;
        _summary = null;
        _logs.clear();
    }


    /**
     * Copies length bytes from offset and decodes them with the platform's default charset before
     * splitting into chars.
     */
    public static char[] byte2Char(final byte[] bytes, final int offset, final int length) {
        final byte[] result = Arrays.copyOfRange(bytes, offset, length + offset);
        return (new String(result)).toCharArray();
    }

    /**
     * Little-endian decoding where every byte but the last is unsigned and the last byte is
     * signed, so the result is sign-extended. For example, {0x10, 0xFF} gives 16 + (-1 * 256) =
     * -240, and a single byte 0xF0 gives -16.
     */
    public static int byte2Int(final byte[] bytes, final int offset, final int length) {
        int result = 0;
        for (int i = 0; i < length; i++) {
            // For length 4, the top byte is multiplied by 1 << 24, so 0x80 in that position gives
            // Integer.MIN_VALUE through int wraparound.
            result = result + ((i < length - 1) ? (bytes[offset + i] & 0xff) : bytes[offset + i]) * (1 << i * 8);
        }
        return result;
    }

    /**
     * Little-endian decoding with every byte unsigned. For example, {0x01, 0x02} gives 1 + 2 * 256
     * = 513, and 4 bytes range from 0 to 4294967295.
     */
    public static long byte2Long(final byte[] bytes, final int offset, final int length) {
        long result = 0;
        long m = 1;
        for (int i = 0; i < length; i++) {
            result = result + ((bytes[offset + i] & 0xff) * m);
            m *= 256;
        }
        return result;
    }

    /**
     * Writes str with CRLF when a writer is given, and always appends the same text to tempOutput,
     * creating the list on first use. Passing a null writer only records the line.
     */
    public void println(PrintWriter writer, String str) {
        if (writer != null)
            writer.print(str + "\r\n");

        if (tempOutput == null)
            tempOutput = new ArrayList<String>();

        tempOutput.add(str + "\r\n");
    }

    /**
     * Type tags that the MwSaving* instance methods store in MwSavingObj.type.
     */
    public static final int MW_TYPE_LOG_RUN = 1;
    public static final int MW_TYPE_LOG_BIKE = 2;
    public static final int MW_TYPE_LOG_SWIM_POOL = 3;
    public static final int MW_TYPE_LOG_SWIM_OUTDOOR = 4;
    public static final int MW_TYPE_LOG_T = 5;
    public static final int MW_TYPE_LOG_INDOOR = 6;
    public static final int MW_TYPE_LOG_INDOOR_BIKE = 7;
    public static final int MW_TYPE_LAP = 11;
    public static final int MW_TYPE_LOG_PAUSE = 10;
    public static final int MW_TYPE_LOG_CONTINUE = 13;

    /**
     * The file offset where the dive header starts, which is where readSummary and readFile seek.
     */
    public static final int MW_HEADER_SIZE = 32;
    public static final int MW_SAVING_SUMMARY_SIZE = 96;
    /**
     * Each of these sizes is one more than the bytes its matching instance method parses. For
     * example, MwSavingRun reads bytes 0 to 17, which is 18 bytes, against a size of 19.
     */
    public static final int MW_SAVING_LOG_SWIM_OUTDOOR_SIZE = 17;
    public static final int MW_SAVING_LOG_SWIM_POOL_SIZE = 9;
    public static final int MW_SAVING_LOG_BIKE_SIZE = 23;
    public static final int MW_SAVING_LOG_RUN_SIZE = 19;
    public static final int MW_SAVING_LOG_T = 14;
    public static final int MW_SAVING_LOG_PAUSE_SIZE = 5;
    public static final int MW_SAVING_LOG_CONTINUE_SIZE = 5;
    public static final int MW_SAVING_LOG_INDOOR = 11;
    public static final int MW_SAVING_LOG_INDOOR_BIKE = 13;
    public static final int MW_SAVING_LAP_SIZE = (10 + 19 + 3 + 4);  // 36 bytes
    /**
     * The file offset of the first mark record. It lies beyond both header layouts, which end at
     * 312 or 392.
     */
    public static final int MW_DATA_SYNC_ADDR = 548;

    public static final int AMT_ASCRATE     = 0;
    public static final int AMT_MOD         = 1;
    public static final int AMT_DEPTH       = 2;
    public static final int AMT_TIME        = 3;
    public static final int AMT_CNS         = 4;
    public static final int AMT_STOP_MISS   = 5;

    /**
     * A sport-session summary decoded from a fixed little-endian layout. Its instance method reads
     * bytes 0 to 54.
     */
    public static class MwSavingSummary {

        public long start_time;
        public int total_laps;
        public long total_dist;
        public long total_time;
        public int avg_pace;
        public int avg_speed;
        public int total_cal;
        public int avg_hr;
        public int total_asc;
        public int avg_stroke;
        public int avg_swolf;
        public int time_zone;
        public byte day_light_saving;
        public byte main_sport;
        public byte salve_sport;
        public byte sport_mode;
        public int spval_0;
        public int spval_1;
        public int spval_2;
        public int spval_3;
        public byte setting;
        public byte tsi_ver_0;
        public byte tsi_ver_1;
        public byte tsi_ver_2;
        public int ap_ver;
        public byte stroke_style;

        public static MwSavingSummary instance(byte[] b) {
            MwSavingSummary temp = new MwSavingSummary();

            // The time and distance fields use byte2Long, so they are unsigned. The 2-byte and
            // 4-byte counters use byte2Int, so a top bit in their last byte makes them negative.
            temp.start_time = byte2Long(b, 0, 4);
            temp.total_laps = byte2Int(b, 4, 2);
            temp.total_dist = byte2Long(b, 6, 4);

            temp.total_time = byte2Long(b, 10, 4);
            temp.avg_pace = byte2Int(b, 14, 4);
            temp.avg_speed = byte2Int(b, 18, 4);
            temp.total_cal = byte2Int(b, 22, 2);
            temp.avg_hr = byte2Int(b, 24, 2);
            temp.total_asc = byte2Int(b, 26, 2);
            temp.avg_stroke = byte2Int(b, 28, 2);
            temp.avg_swolf = byte2Int(b, 30, 2);

            temp.time_zone = byte2Int(b, 32, 2);
            // These single-byte flags are stored as raw Java bytes, so values of 0x80 or more are
            // negative.
            temp.day_light_saving = b[34];
            temp.main_sport = b[35];
            temp.salve_sport = b[36];
            temp.sport_mode = b[37];
            temp.spval_0 = byte2Int(b, 38, 2);
            temp.spval_1 = byte2Int(b, 40, 2);
            temp.spval_2 = byte2Int(b, 42, 2);
            temp.spval_3 = byte2Int(b, 44, 2);

            temp.setting = b[46];
            temp.tsi_ver_0 = b[47];
            temp.tsi_ver_1 = b[48];
            temp.tsi_ver_2 = b[49];
            temp.ap_ver = byte2Int(b, 50, 4);
            temp.stroke_style = b[54];

            return temp;
        }
    }

    /**
     * Common base for stored records. type holds the tag that writeGPx switches on before casting
     * to the subclass.
     */
    public static class MwSavingObj {
        public int type;
    }

    public static class MwSavingRun extends MwSavingObj {
        public int lat;
        public int lon;
        public long utc;
        public int elev;
        public int hr;
        public int pace;

        /**
         * Parses an 18-byte run record: signed lat and lon, unsigned utc, then elevation, heart
         * rate and pace.
         */
        public static MwSavingRun instance(byte[] b) {
            MwSavingRun temp = new MwSavingRun();
            temp.type = MW_TYPE_LOG_RUN;

            temp.lat = byte2Int(b, 0, 4);
            temp.lon = byte2Int(b, 4, 4);
            temp.utc = byte2Long(b, 8, 4);
            temp.elev = byte2Int(b, 12, 2);
            // treat the elevation as unsigned 16 bit
            if (temp.elev < 0)
                temp.elev += 65536;
            temp.hr = byte2Int(b, 14, 2);
            temp.pace = byte2Int(b, 16, 2);

            return temp;
        }
    }

    public static class MwSavingBike extends MwSavingObj {
        public int lat;
        public int lon;
        public long utc;
        public int dist;
        public int elev;
        public int hr;
        public int cad;

        /**
         * Parses 22 bytes. Unlike MwSavingRun, the elevation here keeps the signed value from
         * byte2Int.
         */
        public static MwSavingBike instance(byte[] b) {
            MwSavingBike temp = new MwSavingBike();
            temp.type = MW_TYPE_LOG_BIKE;

            temp.lat = byte2Int(b, 0, 4);
            temp.lon = byte2Int(b, 4, 4);
            temp.utc = byte2Long(b, 8, 4);
            temp.dist = byte2Int(b, 12, 4);
            temp.elev = byte2Int(b, 16, 2);
            temp.hr = byte2Int(b, 18, 2);
            temp.cad = byte2Int(b, 20, 2);

            return temp;
        }
    }

    public static class MwSavingSwimPool extends MwSavingObj {
        public long utc;
        public int dist;

        /**
         * Parses 8 bytes: an unsigned utc, then a signed 4-byte distance.
         */
        public static MwSavingSwimPool instance(byte[] b) {
            MwSavingSwimPool temp = new MwSavingSwimPool();
            temp.type = MW_TYPE_LOG_SWIM_POOL;

            temp.utc = byte2Long(b, 0, 4);
            temp.dist = byte2Int(b, 4, 4);

            return temp;
        }
    }

    public static class MwSavingSwimOutdoor extends MwSavingObj {
        public int lat;
        public int lon;
        public long utc;
        public int dist;

        /**
         * Parses 16 bytes with the same lat, lon and utc layout as MwSavingRun, followed by the
         * distance.
         */
        public static MwSavingSwimOutdoor instance(byte[] b) {
            MwSavingSwimOutdoor temp = new MwSavingSwimOutdoor();
            temp.type = MW_TYPE_LOG_SWIM_OUTDOOR;

            temp.lat = byte2Int(b, 0, 4);
            temp.lon = byte2Int(b, 4, 4);
            temp.utc = byte2Long(b, 8, 4);
            temp.dist = byte2Int(b, 12, 4);

            return temp;
        }
    }

    public static class MwSavingLogT extends MwSavingObj {
        public byte trans_type;
        public long utc;
        public int dist;
        public int trans_time;

        /**
         * Byte 0 holds the transition type, so the utc, distance and time fields start one byte
         * later than in the other records.
         */
        public static MwSavingLogT instance(byte[] b) {
            MwSavingLogT temp = new MwSavingLogT();
            temp.type = MW_TYPE_LOG_T;

            temp.trans_type = b[0];
            temp.utc = byte2Long(b, 1, 4);
            temp.dist = byte2Int(b, 5, 4);
            temp.trans_time = byte2Int(b, 9, 4);

            return temp;
        }
    }

    public static class MwSavingLogIndoor extends MwSavingObj {
        public long utc;
        public int dist;
        public int hr;

        /**
         * Parses 10 bytes: utc, distance and a 2-byte heart rate.
         */
        public static MwSavingLogIndoor instance(byte[] b) {
            MwSavingLogIndoor temp = new MwSavingLogIndoor();
            temp.type = MW_TYPE_LOG_INDOOR;

            temp.utc = byte2Long(b, 0, 4);
            temp.dist = byte2Int(b, 4, 4);
            temp.hr = byte2Int(b, 8, 2);

            return temp;
        }
    }

    public static class MwSavingLogIndoorBike extends MwSavingObj {
        public long utc;
        public int dist;
        public int hr;
        public int cad;

        /**
         * Same layout as MwSavingLogIndoor, plus a 2-byte cadence at offset 10.
         */
        public static MwSavingLogIndoorBike instance(byte[] b) {
            MwSavingLogIndoorBike temp = new MwSavingLogIndoorBike();
            temp.type = MW_TYPE_LOG_INDOOR_BIKE;

            temp.utc = byte2Long(b, 0, 4);
            temp.dist = byte2Int(b, 4, 4);
            temp.hr = byte2Int(b, 8, 2);
            temp.cad = byte2Int(b, 10, 2);

            return temp;
        }
    }

    public static class MwSavingPause extends MwSavingObj {
        public long utc;

        /**
         * Only a 4-byte unsigned utc is read from the record.
         */
        public static MwSavingPause instance(byte[] b) {
            MwSavingPause temp = new MwSavingPause();
            temp.type = MW_TYPE_LOG_PAUSE;

            temp.utc = byte2Long(b, 0, 4);

            return temp;
        }
    }

    public static class MwSavingContinue extends MwSavingObj {
        public long utc;

        public static MwSavingContinue instance(byte[] b) {
            MwSavingContinue temp = new MwSavingContinue();
            temp.type = MW_TYPE_LOG_CONTINUE;

            temp.utc = byte2Long(b, 0, 4);

            return temp;
        }
    }

    public static class MwSavingLap extends MwSavingObj {
        public int lap_serial;
        public int lap_dist;
        public long lap_time;
        public int lap_pace_speed;
        public int lap_steps;
        public int lap_stroke;
        public int lap_turntime;
        public int start_addr;
        public int end_addr;

        /**
         * Fields start at offset 1 and byte 0 is not read. The last field ends at byte 34.
         */
        public static MwSavingLap instance(byte[] b) {
            MwSavingLap temp = new MwSavingLap();
            temp.type = MW_TYPE_LAP;

            temp.lap_serial = byte2Int(b, 1, 2);
            temp.lap_dist = byte2Int(b, 3, 4);
            temp.lap_time = byte2Long(b, 7, 4);
            temp.lap_pace_speed = byte2Int(b, 11, 4);
            temp.lap_steps = byte2Int(b, 15, 4);
            temp.lap_stroke = byte2Int(b, 19, 4);
            temp.lap_turntime = byte2Int(b, 23, 4);
            temp.start_addr = byte2Int(b, 27, 4);
            temp.end_addr = byte2Int(b, 31, 4);

            return temp;
        }
    }

    /**
     * Decoded dive header. The depth, temperature and pressure values are scaled to doubles or
     * divided ints, and the remaining fields stay as raw integers.
     */
    public static class MarkLogHeader {
        public int     typeTag;
        public int     checksum;
        public byte[]  firmwareVersion;
        public int     logVersion;
        public int     reserved0;
        public int     logIndex;
        public int     diveType;
        public int     salinity;
        public double  atmPressure;
        public int     highAltitudeDive;
        public int     initialDive;
        public int     diveTime;
        public long    surfaceInterval;
        public long    startUtc;
        public int     startYear;
        public int     startMonth;
        public int     startDay;
        public int     startHour;
        public int     startMinute;
        public int     startSecond;
        public int     reserved1;
        public long    endUtc;
        public int     endYear;
        public int     endMonth;
        public int     endDay;
        public int     endHour;
        public int     endMinute;
        public int     endSecond;
        public int     timeZone;
        public int     sampleRate;
        public double  maxDepth;
        public double  avgDepth;
        public int     maxDepthTime;
        public int     reserved2;
        public double  minTemp;
        public int     maxAscentRate;
        public int     avgAscentRate;
        public int     maxDescentRate;
        public int     avgDescentRate;
        public int     outDirection;
        public long    startLatitude;
        public long    startLongitude;
        public long    endLatitude;
        public long    endLongitude;
        public long    siteNumber;
        /**
         * The arrays have fixed lengths. The alarm arrays are filled only up to index 2 with the
         * old layout and up to index 4 with the new one.
         */
        public int[] cylinderType = new int[5];
        public int[] percentageO2 = new int[5];
        public int[] percentageHe = new int[5];
        public int[] limitPO2     = new int[5];
        public int     reserved3;
        public int     safetyFactor;
        public int     gradientFactorHigh;
        public int     gradientFactorLow;
        public int[] startNitroPressure = new int[16];
        public int[] startHeliumPressure= new int[16];
        public int[] endNitroPressure   = new int[16];
        public int[] endHeliumPressure  = new int[16];
        public int     startCNS;
        public int     endCNS;
        public int     noFlightTime;
        public int     noDivingTime;
        public int[]   depthAlarm        = new int[5];
        public int[]   timeAlarm         = new int[5];
        public int     ascentRateViolated;
        public int     ndlViolated;
        public int     modViolated;
        public int     stopMissed;
        public int     depthMarkCount;
        public int     alarmMarkCount;
        public int     decoMarkCount;
        public int     userMarkCount;
        public int     tissueN2MarkCount;
        public int     tissueTxMarkCount;
        public int     systemMarkCount;
        public int     dataLength;
        public int     crashed;
        /**
         * Filled only with the new layout. With the old layout, crashed is filled instead.
         */
        public long[]  reserved4 = new long[20];

        /**
         * Parses the 280-byte header (360 bytes with Consts.newDiveLog), with b[0] being file
         * offset 32. For example, startUtc is at 24, endUtc at 36, maxDepth at 48 and percentageO2
         * at 93. Fields read with byte2Int are signed.
         */
        public static MarkLogHeader instance(byte[] b) {
            MarkLogHeader temp = new MarkLogHeader();
            // idx is the running byte offset within b. Each field advances it by its width, so
            // inserting or resizing a field shifts every later offset.
            int idx = 0;

            temp.typeTag = byte2Int(b, idx, 1);
            idx++;
            temp.checksum = byte2Int(b, idx, 1);
            idx++;
            Log.e(TAG,"firmwareVersion idx>> " + idx);
            // Copies the 4 version bytes at offset 2. The step below then skips 6 bytes, leaving
            // offsets 6 and 7 unread.
            temp.firmwareVersion = Arrays.copyOfRange(b, idx, idx+4);
            Log.e(TAG,"firmwareVersion>> " + Consts.byteArrayToHexString(temp.firmwareVersion));
            // the log version starts 6 bytes after the firmware version
            idx+=6;

            // The decoded version string is only logged, using the platform's default charset.
            String fwVer = new String(temp.firmwareVersion);
            Log.e(TAG,"fwVer>> " + fwVer);

            temp.logVersion = byte2Int(b, idx, 1);
            idx++;
            temp.reserved0 = byte2Int(b, idx, 1);
            idx++;

            temp.logIndex = byte2Int(b, idx, 2);
            idx+=2;
            temp.diveType = byte2Int(b, idx, 1);
            idx++;
            temp.salinity = byte2Int(b, idx, 1);
            idx++;

            // The value is stored in hundredths. For example, raw 1013 becomes 10.13.
            temp.atmPressure = byte2Int(b, idx, 2);
            temp.atmPressure /= 100;
            idx+=2;

            temp.highAltitudeDive = byte2Int(b, idx, 1);
            idx++;
            temp.initialDive = byte2Int(b, idx, 1);
            idx++;

            temp.diveTime = byte2Int(b, idx, 2);
            idx+=2;

            temp.surfaceInterval = byte2Long(b, idx, 4);
            idx+=4;

            Log.e(TAG,"startUtc idx>> " + idx);
            temp.startUtc = byte2Long(b, idx, 4);
            Log.e(TAG,"startUtc>> " + temp.startUtc);
            idx+=4;

            // The date and time parts are single bytes decoded as signed values.
            temp.startYear = byte2Int(b, idx, 1);
            idx++;
            temp.startMonth = byte2Int(b, idx, 1);
            idx++;
            temp.startDay = byte2Int(b, idx, 1);
            idx++;
            temp.startHour = byte2Int(b, idx, 1);
            idx++;
            temp.startMinute = byte2Int(b, idx, 1);
            idx++;
            temp.startSecond = byte2Int(b, idx, 1);
            idx++;

            temp.reserved1 = byte2Int(b, idx, 2);
            idx+=2;

            Log.e(TAG,"endUtc idx>> " + idx);
            temp.endUtc = byte2Long(b, idx, 4);
            Log.e(TAG,"endUtc>> " + temp.endUtc);
            idx+=4;

            temp.endYear = byte2Int(b, idx, 1);
            idx++;
            temp.endMonth = byte2Int(b, idx, 1);
            idx++;
            temp.endDay = byte2Int(b, idx, 1);
            idx++;
            temp.endHour = byte2Int(b, idx, 1);
            idx++;
            temp.endMinute = byte2Int(b, idx, 1);
            idx++;
            temp.endSecond = byte2Int(b, idx, 1);
            idx++;

            temp.timeZone = byte2Int(b, idx, 1);
            idx++;
            temp.sampleRate = byte2Int(b, idx, 1);
            idx++;

            // Depths are stored in hundredths. For example, raw 2534 becomes 25.34 for maxDepth,
            // and the same applies to avgDepth.
            temp.maxDepth = byte2Int(b, idx, 2);
            temp.maxDepth /= 100;
            idx+=2;

            temp.avgDepth = byte2Int(b, idx, 2);
            temp.avgDepth /= 100;
            idx+=2;

            temp.maxDepthTime = byte2Int(b, idx, 2);
            idx+=2;

            temp.reserved2 = byte2Int(b, idx, 2);
            idx+=2;

            Log.e(TAG,"reserved2 idx>> " + idx);
            // Temperature is stored in tenths and is signed. For example, {0xF1, 0xFF} decodes to
            // -15 and becomes -1.5.
            temp.minTemp = byte2Int(b, idx, 2);
            temp.minTemp /= 10;
            idx+=2;

            temp.maxAscentRate = byte2Int(b, idx, 2);
            idx+=2;
            temp.avgAscentRate = byte2Int(b, idx, 2);
            idx+=2;
            temp.maxDescentRate = byte2Int(b, idx, 2);
            idx+=2;
            temp.avgDescentRate = byte2Int(b, idx, 2);
            idx+=2;
            temp.outDirection = byte2Int(b, idx, 2);
            idx+=2;

            // The coordinates and site number are unsigned 4-byte values from 0 to 4294967295,
            // unlike the signed lat and lon in the MwSaving records.
            temp.startLatitude = byte2Long(b, idx, 4);
            idx+=4;
            temp.startLongitude = byte2Long(b, idx, 4);
            idx+=4;
            temp.endLatitude = byte2Long(b, idx, 4);
            idx+=4;
            temp.endLongitude = byte2Long(b, idx, 4);
            idx+=4;
            temp.siteNumber = byte2Long(b, idx, 4);
            idx+=4;

            // Cylinder Type
            for (int i = 0; i < 5; ++i) {
                temp.cylinderType[i] = byte2Int(b, idx, 1);
                idx++;
            }
            // Percentage O2
            for (int i = 0; i < 5; ++i) {
                temp.percentageO2[i] = byte2Int(b, idx, 1);
                idx++;
            }
            Log.e(TAG,"percentageO2>> " + temp.percentageO2[0]);
            // Percentage He
            for (int i = 0; i < 5; ++i) {
                temp.percentageHe[i] = byte2Int(b, idx, 1);
                idx++;
            }
            // Limit PO2
            for (int i = 0; i < 5; ++i) {
                temp.limitPO2[i] = byte2Int(b, idx, 1);
                idx++;
            }
            Log.e(TAG,"limitPO2 idx>> " + idx);

            temp.reserved3 = byte2Int(b, idx, 1);
            idx++;
            temp.safetyFactor = byte2Int(b, idx, 1);
            idx++;
            temp.gradientFactorHigh = byte2Int(b, idx, 1);
            idx++;
            temp.gradientFactorLow = byte2Int(b, idx, 1);
            idx++;

            // =============================================================
            // Start Nitro pressure
            for (int i = 0; i < 16; ++i) {
                // Integer division truncates toward zero. For example, raw 7912 stores 79. The
                // four pressure tables of 16 two-byte entries span offsets 112 to 239.
                temp.startNitroPressure[i] = byte2Int(b, idx, 2) / 100;
                idx+=2;
            }
            // Start Helium pressure
            for (int i = 0; i < 16; ++i) {
                temp.startHeliumPressure[i] = byte2Int(b, idx, 2) / 100;
                idx+=2;
            }
            // End Nitro pressure
            for (int i = 0; i < 16; ++i) {
                temp.endNitroPressure[i] = byte2Int(b, idx, 2) / 100;
                idx+=2;
            }
            // End Helium pressure
            for (int i = 0; i < 16; ++i) {
                temp.endHeliumPressure[i] = byte2Int(b, idx, 2) / 100;
                idx+=2;
            }
            // =============================================================

            temp.startCNS = byte2Int(b, idx, 2);
            idx+=2;
            temp.endCNS = byte2Int(b, idx, 2);
            idx+=2;

            temp.noFlightTime = byte2Int(b, idx, 2);
            idx+=2;
            temp.noDivingTime = byte2Int(b, idx, 2);
            idx+=2;

            // The old layout has 3 depth alarms and 3 time alarms, and the new layout has 5 of
            // each, which moves every later field.
            int size = 3;
            if (Consts.newDiveLog) {
                size = 5;
            }
            for (int i = 0; i < size; ++i) {
                temp.depthAlarm[i] = byte2Int(b, idx, 2);
                idx+=2;
            }
            for (int i = 0; i < size; ++i) {
                temp.timeAlarm[i] = byte2Int(b, idx, 2);
                idx+=2;
            }

            temp.ascentRateViolated = byte2Int(b, idx, 1);
            idx++;
            temp.ndlViolated = byte2Int(b, idx, 1);
            idx++;
            temp.modViolated = byte2Int(b, idx, 1);
            idx++;

            // In the new layout, a stopMissed byte takes the place of crashed and is followed by
            // 20 four-byte reserved words, which is 80 bytes.
            if (Consts.newDiveLog) {
                temp.stopMissed = byte2Int(b, idx, 1);
                idx++;
                Log.e(TAG, "stopMissed idx>> " + idx);
                for (int i = 0; i < 20; ++i) {
                    temp.reserved4[i] = byte2Long(b, idx, 4);
                    idx+=4;
                }
            } else {
                temp.crashed = byte2Int(b, idx, 1);
                idx++;
            }

            // In the old layout these seven counts and dataLength occupy offsets 264 to 279,
            // ending exactly at the 280-byte header size.
            temp.depthMarkCount = byte2Int(b, idx, 2);
            idx+=2;
            temp.alarmMarkCount = byte2Int(b, idx, 2);
            idx+=2;
            temp.decoMarkCount = byte2Int(b, idx, 2);
            idx+=2;
            temp.userMarkCount = byte2Int(b, idx, 2);
            idx+=2;
            temp.tissueN2MarkCount = byte2Int(b, idx, 2);
            idx+=2;
            temp.tissueTxMarkCount = byte2Int(b, idx, 2);
            idx+=2;
            temp.systemMarkCount = byte2Int(b, idx, 2);
            idx+=2;
            temp.dataLength = byte2Int(b, idx, 2);
            idx+=2;

            return temp;
        }
    }

    /**
     * A depth sample decoded from the 5 payload bytes that follow a 0x51 tag.
     */
    public static class MarkDepth extends MwSavingObj {
        public int checksum;
        public double depth;
        public double temperature;

        public static MarkDepth instance(byte[] b) {
            MarkDepth temp = new MarkDepth();
            int idx = 0;

            temp.type = MARK_TYPE_MT_DEPTH;
            // b[0] is the first byte after the tag, because readFile reads the payload into the
            // buffer from index 0.
            temp.checksum = byte2Int(b, idx, 1);
            idx++;

            // Hundredths, as in the header. For example, payload bytes 0xE6 and 0x09 give 230 + 9
            // * 256 = 2534, which becomes 25.34.
            temp.depth = byte2Int(b, idx, 2);
            temp.depth /= 100;
            idx+=2;

            // Signed tenths. For example, 215 becomes 21.5, and -15 becomes -1.5.
            temp.temperature = byte2Int(b, idx, 2);
            temp.temperature /= 10;

            return temp;
        }
    }

    public static class MarkTissueN2 extends MwSavingObj {
        public int checksum;
        public int diveTime;
        public int[] nitroPressure = new int[16];

        /**
         * Parses 35 payload bytes: a checksum, a 2-byte dive time and 16 two-byte pressures.
         */
        public static MarkTissueN2 instance(byte[] b) {
            MarkTissueN2 temp = new MarkTissueN2();
            int idx = 0;

            temp.type = MARK_TYPE_MT_TISSUE_N2;
            temp.checksum = byte2Int(b, idx, 1);
            idx++;

            temp.diveTime = byte2Int(b, idx, 2);
            idx+=2;

            for (int i = 0; i < 16; ++i) {
                // The values are stored raw, without the divide by 100 that the header's nitrogen
                // tables apply.
                temp.nitroPressure[i] = byte2Int(b, idx, 2);
                idx+=2;
            }

            return temp;
        }
    }

    public static class MarkAlarm extends MwSavingObj {
        public int almType;
        public int time;
        public double depth;
        public int value;

        /**
         * Parses 7 payload bytes: a 1-byte alarm type, then the time, depth and value fields of 2
         * bytes each.
         */
        public static MarkAlarm instance(byte[] b) {
            MarkAlarm temp = new MarkAlarm();
            int idx = 0;

            temp.type = MARK_TYPE_MT_ALARM;

            temp.almType = byte2Int(b, idx, 1);
            idx++;

            temp.time = byte2Int(b, idx, 2);
            idx+=2;

            // Stored in hundredths like the other depths. For example, 1250 becomes 12.5.
            temp.depth = byte2Int(b, idx, 2);
            temp.depth /= 100;
            idx+=2;

            temp.value = byte2Int(b, idx, 2);

            return temp;
        }
    }

    public static class MarkDeco extends MwSavingObj {
        public int decoMarkType;
        public int time;
        public int value1;
        public int value2;

        /**
         * Parses 7 payload bytes: a 1-byte deco type, then the time and two values, each 2 bytes,
         * all kept as raw signed ints.
         */
        public static MarkDeco instance(byte[] b) {
            MarkDeco temp = new MarkDeco();
            int idx = 0;

            temp.type = MARK_TYPE_MT_DECO;

            temp.decoMarkType = byte2Int(b, idx, 1);
            idx++;

            temp.time = byte2Int(b, idx, 2);
            idx+=2;

            temp.value1 = byte2Int(b, idx, 2);
            idx+=2;

            temp.value2 = byte2Int(b, idx, 2);

            return temp;
        }
    }

    public static class MarkSystem extends MwSavingObj {
        public int  systemMarkType;
        public int  value1;
        public int  value2;

        /**
         * Parses 5 payload bytes: a 1-byte system mark type, then two signed 2-byte values.
         */
        public static MarkSystem instance(byte[] b) {
            MarkSystem temp = new MarkSystem();
            int idx = 0;

            temp.type = MARK_TYPE_MT_SYSTEM;

            temp.systemMarkType = byte2Int(b, idx, 1);
            idx++;
            temp.value1 = byte2Int(b, idx, 2);
            idx+=2;
            temp.value2 = byte2Int(b, idx, 2);

            return temp;
        }
    }
}
