package com.ibm.jvm.j9.dump.systemdump;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

/*
 * ZOSdump reads a z/OS dump made up of 4160 byte blocks. Each block is a 64 byte header
 * followed by 4096 bytes of storage.
 * The header starts with the eyecatcher "DR1 " or "DR2 " (EBCDIC), holds the ASID at offset 0xC
 * and the storage address at offset 0x14 (4 bytes in the old DR1 format, 8 bytes otherwise).
 */

public class ZOSdump extends Dump
{
    /*
     * Either gather all memory ranges into a single map, or keep them per ASID.
     */
static boolean bCompounded = true;
static int ascbasxb = 0;
/*
 * Define dump variants we're happy to deal with:
 */
final static int DR1 = 0xC4D9F140;
final static int DR2 = 0xC4D9F240;
/* Request optional information */
static boolean verbose = false;
/* Define a couple of useful fixed length (bytes) */
final static int HEADERSIZE = 64;
final static int CHUNKSIZE = 0x1000;
final static int BLOCKSIZE = CHUNKSIZE + HEADERSIZE;
static boolean oldFormat = false;
static int levelCount = 0;
static int savedAsid;
static private long[] numberOfMemoryRanges;
static private long numberOfAddressSpaces = 0;
private int[] asidArray;
private Vector foundAsids = new Vector();
static private int currentAsidPosition = -1;
static private int prevAsidPosition = -1;
static private int asid01Position = -1;
static private long currentAddress;
static private CompoundedMemoryRanges compoundedMemory;
/* memoryRanges[asid position][range] */
static private MemoryRange[][] memoryRanges;

/* Make this dump format known to Dump */
static {
    Dump.registerDumpSupport(ZOSdump.class);
}

/**
 * ZOSdump constructor
 * Reads the blocks of a z/OS dump and records a memory range for each of them.
 * If this processing is being treated as 'compounded', all ranges with a non-zero ASID are
 * gathered into a single map; otherwise they are kept per ASID.
 * 
 * @param filename ZOS dump. 
 */
public ZOSdump(String filename) throws FileNotFoundException
{
    super(filename);
    int dumpType;
    boolean bDone = false;
    /* Where to look for truth */
    long currentFileOffset = 0;
    /*
     * We have no way of knowing if this is a 31 or 64 bit system until a memory range
     * above 4GB has been seen.
     */
    bIsLittleEndian = false;
    setSystemType(3);
    try {
        seek(currentFileOffset);
        boolean bFirstPass = true;
        AsidMemoryRanges asidMemoryRanges = null;
        byte[] headerBuffer = null;
        /* We need to keep track of current asid */
        int currentAsid = 0;
        int headerAsid = 0;
        long headerAddress = 0;
        if (true == bCompounded) {
            compoundedMemory = new CompoundedMemoryRanges();
        }
        while (false == bDone) {
            seek(currentFileOffset);
            // Only the first 28 bytes of each header are needed. They reach the low address word
            // at 0x18 to 0x1B.
            headerBuffer = new byte[28];
            readFully(headerBuffer);
            /* 0x0 4 Eye catcher: DR1 = 'C4D9F140' or DR2 = 'C4D9F240'
             * Extract dump type  */
            dumpType = getInt(headerBuffer, 0);
            switch (dumpType) {
            case DR1:
            case DR2:
                /*
                 *  0x0C 4 asid
                 */
                headerAsid = getInt(headerBuffer, 3);
                /* 0x14 address */
                headerAddress = 0;
                // In the 8 byte form the word at 0x14 holds the high half and the word at 0x18 the
                // low half. In the old DR1 form only the word at 0x14 is read. oldFormat is set as
                // a side effect of isSupportedDump, so that must run before this constructor.
                if (false == oldFormat) {
                    headerAddress = ((long)getInt(headerBuffer, 5) << 32);
                }
                headerAddress += getInt(headerBuffer, oldFormat ? 5 : 6) & 0xFFFFFFFFL;
                if (true == verbose) {
                    System.err.println("Asid: 0x" +Integer.toHexString(headerAsid)+ "   " +
                                         "Address: 0x" +Long.toHexString(headerAddress)+ "   " +
                                         "Offset: 0x" +Long.toHexString(currentFileOffset));
                }
                // ASIDs found in the file go into foundAsids in the order they first appear, and
                // that order later becomes the index order of asidArray and memoryRanges.
                if (false == bCompounded) {
                    if (true == bFirstPass) {
                        /* First found. Save asid, create its range list and
                         * increment number of address spaces */
                        numberOfAddressSpaces++;
                        currentAsid = headerAsid;
                        bFirstPass = false;
                        asidMemoryRanges = new AsidMemoryRanges(headerAsid);
                        foundAsids.add(asidMemoryRanges);
                    }
                    if (headerAsid != currentAsid) {
                        /* Different asid. Check foundAsids to see if it's really a new one,
                         * otherwise create a new range list for it and
                         * increment number of address spaces. */
                        boolean alreadyFound = false;
                        // This is a linear search, so each change of ASID costs time in proportion
                        // to the number of ASIDs already seen.
                        for (int j=0; (!alreadyFound) && j<foundAsids.size(); j++) {  /* Work through all known Asids */
                            if (((AsidMemoryRanges)foundAsids.get(j)).asid == headerAsid) {   /* Found? */
                                alreadyFound = true;
                                asidMemoryRanges = (AsidMemoryRanges)foundAsids.get(j);
                            }
                        }
                        if (!alreadyFound) {
                            numberOfAddressSpaces++;
                            asidMemoryRanges = new AsidMemoryRanges(headerAsid);
                            foundAsids.add(asidMemoryRanges);
                        }
                        currentAsid = headerAsid;
                    }
                }
                /* This is a sanity check on address size, 32 or 64. */
                if (headerAddress > 0x00000000FFFFFFFFL) {
                    bIs32Bit = false;
                }
                /* MemoryRange(vaddr, File_offset, size, asid) */
                MemoryRange memoryRange = new MemoryRange(headerAddress, currentFileOffset, CHUNKSIZE, headerAsid);
                if (true == bCompounded) {
                    // In compounded mode, blocks with ASID zero are dropped from the map.
                    if (0 != memoryRange.getAsid()) {
                        compoundedMemory.addRange(memoryRange);
                    }
                } else {
                    asidMemoryRanges.addRange(memoryRange);
                }
                break;
            default:
                System.err.println("Unrecognised block type (0x" + Integer.toHexString(dumpType) + ") at position 0x" + Long.toHexString(getFilePointer()));
            }
            /*
             * Prepare for the next potential memory range. Set next 'look at' offset and
             * see if it's possible to gleen any more info from the file.
             */
            currentFileOffset += BLOCKSIZE;
            try {
                seek(currentFileOffset);
            } catch (IOException e) {
                bDone = true;
            }
        }
    } catch (EOFException e) {
        /* The end of the dump has been reached. */
    } catch (IOException e) {
        /* Unexpected condition */
        System.err.println("An unexpected IOException:" +e.toString() );
    }
    // Consolidation only joins neighbours in file order, so blocks must be contiguous in the file
    // as well as in address to merge.
    if (true == bCompounded) {
        consolidateMemoryCompounded();
    } else {
        consolidateMemory();
    }
    if (true == verbose) {
        /* Print the consolidated ranges */
        for (int i=0; i < memoryRanges.length; i++) {
            if (false == bCompounded) {
                System.err.println("\n Asid: 0x" + Integer.toHexString(asidArray[i]));
            }
            for (int j=0; j < memoryRanges[i].length; j++) {
                long addr = memoryRanges[i][j].getVaddr();
                long size = memoryRanges[i][j].getSize();
                long offset = memoryRanges[i][j].getFileoffset();
                System.err.println("  #" + j + "\t" +
                                  "Addr: 0x" + Long.toHexString(addr)+ "   \t" +
                                  "Size: 0x" + Long.toHexString(size)+ "   \t" +
                                  "Offset: 0x" + Long.toHexString(offset));
            }
        }
    }
    /* ZOS appears as one Address Space with one Process and no threads. */
    addressSpaces = new J9AddressSpace[1];
    addressSpaces[0] = new J9AddressSpace("ZOSAS", this, 0);
    addressSpaces[0].addProcess(new J9Process("ZOSProc", 0));
}
protected MemoryRange[] getRawMemoryRanges()
{
    if (true == bCompounded) {
        return memoryRanges[0];
    } else {
        if (-1 == currentAsidPosition) {
            return null;
        }
        if (prevAsidPosition != currentAsidPosition) {
            /* The current asid has changed, refresh the ranges. */
            prevAsidPosition = currentAsidPosition;
            refreshMemoryRanges();
        }
        return memoryRanges[currentAsidPosition];
    }
}
protected byte[] getRawMemoryBytes(long addr, int size) {
    if (0 == addr) {
        return null;
    }
    ++levelCount;
    int memoryRangeIndex = 0;
    MemoryRange[] mapping = getMemoryRanges();
    // Only the outermost call picks a range by address alone. Recursive calls for the rest of a
    // read are held to the ASID of that first range, so one read never mixes address spaces.
    if (levelCount == 1) {
        memoryRangeIndex = findWhichMemoryRange(addr);
        if (-1 != memoryRangeIndex) {
            savedAsid = mapping[memoryRangeIndex].getAsid();
        }
    } else {
        memoryRangeIndex = findWhichMemoryRange(addr, savedAsid);
    }
    if (-1 == memoryRangeIndex) {
        --levelCount;
        return null;
    }
    int mapIndex = currentAsidPosition;
    if (true == bCompounded) {
        mapIndex = 0;
    }
    long vAddrOffset =  addr - memoryRanges[mapIndex][memoryRangeIndex].getVaddr();
    long startVaDelta = vAddrOffset;
    /*
     * NB. We need to 'jump over' any 'file' offset that related to HEADERSIZE.
     */
    /* How many chunk boundaries is that? */
    int numChunks = (int)(vAddrOffset / CHUNKSIZE + 1);
    if (numChunks > 0) {
        vAddrOffset += (HEADERSIZE * numChunks);
    }
    /* Will it fit within the ranges 'size' or will it stretch into the next ranges? */
    int numPages = (int)(vAddrOffset + size - ((numChunks-1) * CHUNKSIZE)) / CHUNKSIZE;
    /* Allow for the headers in between. */
    long sizePlus = (long)size + (HEADERSIZE * numPages);
    byte [] data = null;
    try {
        /* Don't read past the end of the range. */
        long newFileOff = memoryRanges[mapIndex][memoryRangeIndex].getFileoffset() + vAddrOffset;
        int readLength = (int)sizePlus;
        // sizeLeft is the number of file bytes from the read point to the end of the range,
        // counting one header per block in the range. The read is cut to this, and any remainder
        // comes from the recursive call below.
        long sizeLeft = (memoryRanges[mapIndex][memoryRangeIndex].getSize() - vAddrOffset)
                         + (HEADERSIZE * (memoryRanges[mapIndex][memoryRangeIndex].getSize() / CHUNKSIZE));
        if (sizePlus > sizeLeft) {
            readLength = (int)sizeLeft; // Go with what we've got
        }
        data = new byte[readLength];
        seek(newFileOff);
        read(data, 0, readLength);
    } catch (Exception e) {
        /* Read failures are ignored. */
    }
    /*
     * We need to remove the headers at the internal (4K) boundaries. The result is built on the fly.
     */
    if (numPages > 0) {
        /* We have to do some 'compacting' */
        byte[] zOSMemFormat = new byte[data.length];
        int inPos = 0;
        int outPos = 0;
        int pieceSize = 0;
        for (int pageCnt=0; pageCnt<(numPages+1); ++pageCnt) {
            if (0 == pageCnt) {
                /* The first part runs up to the next chunk boundary and has no header. */
                pieceSize = (int)(CHUNKSIZE - (startVaDelta % CHUNKSIZE));
                if (pieceSize > data.length) {
                    pieceSize = data.length;
                }
                System.arraycopy(data,0,zOSMemFormat,0,pieceSize);
                outPos = pieceSize;
                inPos = pieceSize;
            } else {
                // Each later piece starts after a 64 byte header and holds at most one block's
                // data. Pieces past the end of data copy nothing and move nothing.
                inPos += HEADERSIZE; // skip the header
                pieceSize = data.length - inPos;
                if (pieceSize > CHUNKSIZE) {
                    pieceSize = CHUNKSIZE;
                }
                if (pieceSize > 0) {
                    System.arraycopy(data,inPos,zOSMemFormat,outPos,pieceSize);
                    outPos += pieceSize;
                    inPos += pieceSize;
                }
            }
        }
        // Compacting leaves the buffer at its read length, which still includes the header bytes.
        // Only the outPos bytes copied are kept: exactly size bytes, or fewer if the range ended.
        if (outPos >= size) {
            byte[] cropped = new byte[size];
            System.arraycopy(zOSMemFormat,0,cropped,0,cropped.length);
            --levelCount;
            return cropped;
        } else {
            data = new byte[outPos];
            System.arraycopy(zOSMemFormat,0,data,0,outPos);
        }
    }
    // This branch is reached when the range ended before size bytes were found. The rest is read
    // from addr+data.length. If the follow-on read finds nothing, the shorter result is returned.
    if (data.length < size) {
        /* Read the rest from the following range */
        byte [] shortfall = getRawMemoryBytes(addr+data.length, (size-data.length));
        if (null != shortfall) { 
            byte[] complete = new byte[data.length + shortfall.length];
            System.arraycopy(data,0,complete,0,data.length);
            System.arraycopy(shortfall,0,complete,data.length,shortfall.length);
            data = complete;
        }
    }
    // Every return must undo the increment at the top. Otherwise later top-level calls would be
    // treated as nested and held to a stale savedAsid.
    --levelCount;
    return data;
}
public long seekToMemoryAddress(long addr)
{
    int mapIndex,memoryRangeIndex = 0;
    long seekable = 0;
    currentAddress = addr;
    memoryRangeIndex = findWhichMemoryRange(addr);
    if (-1 != memoryRangeIndex) {
        mapIndex = 0;
        // A range index of 1000000 or more from findWhichMemoryRange marks a range in the ASID 1
        // map, and the real index is the value minus 1000000.
        if (memoryRangeIndex >= 1000000) {
            mapIndex = asid01Position;
            memoryRangeIndex -= 1000000;
        }
        long vAddrOffset =  addr - memoryRanges[mapIndex][memoryRangeIndex].getVaddr();
        // The result is the number of bytes from addr to the end of its range, or 0 when no range
        // holds addr. It also records addr as the position used by the read*Ex methods.
        seekable = memoryRanges[mapIndex][memoryRangeIndex].getSize() - vAddrOffset;
    }
    return seekable;
}
public static boolean isSupportedDump(RandomAccessFile sig)
{
    int intSignature = 0;
    boolean bSupported = false;
    try {
        sig.seek(0);
        intSignature = sig.readInt();
        // oldFormat is static state for the ZOSdump built next, so each check sets it afresh.
        oldFormat = false;
        if (intSignature == DR1) {
            if (true == verbose) {
                System.err.println("It's a DR1!");
            }
            oldFormat = true;
            bSupported = true;
        }
        if (intSignature == DR2) {
            if (true == verbose) {
                System.err.println("It's a DR2!");
            }
            bSupported = true;
        }
    } catch (IOException e) {
        if (true == verbose) {
            System.err.println("It's not a ZOSDump!");
        }
    }
    return bSupported;
}
/*
 * Checks the given file and lists its memory ranges.
 */
public static void main(String[] args)
{
    if (args.length != 1) {
        System.err.println("\nUsage: java ZOSDump filename\n");
        System.exit(1);
    }
    // verbose makes the constructor print every block header and every consolidated range to
    // stderr.
    verbose = true;
    try {
        RandomAccessFile sig = new RandomAccessFile(args[0], "r");
        if (true == isSupportedDump(sig)) {
            System.err.println("\n File \"" + args[0] + "\" looks to be a ZOSDump");
        }
        try {
            sig.close();
        } catch (IOException e){
            /* What can we do? */
        }
    } catch (FileNotFoundException e) {
        System.err.println("\n File \"" + args[0] + "\" not found.");        
        System.exit(1);
    }
    try {
        new ZOSdump(args[0]);
    } catch (FileNotFoundException e) {
        System.err.println("\n File \"" + args[0] + "\" not found.");        
        System.exit(1);
    }
}
/*
 * Big-endian conversions. The offset is given in 4 byte words.
 */
private short getShort(final byte [] bTo, int offset)
{
    // The offset is in 4 byte words, so getShort(b, 0) reads bytes 0 and 1.
    offset <<= 2;
    return (short)((bTo[offset] << 8) + (bTo[offset+1] & 0xFF));
}
private int getInt(final byte [] bTo, int offset)
{
    offset <<= 2;
    // The masks stop the sign of the lower bytes from spreading into the upper bytes. Only the top
    // byte keeps its sign, so the result is the signed big-endian value.
    return (bTo[offset] << 24) | (bTo[offset+1] << 16 & 0xFFFFFF) |
            (bTo[offset+2] << 8 & 0xFFFF) | (bTo[offset+3] & 0xFF);
}
private long getLong(final byte [] bTo)
{
    // The value is big-endian over exactly 8 bytes. The masks keep each sign-extended byte inside
    // its own 8 bits.
    return ((long)bTo[0] << 56) & 0xFFFFFFFFFFFFFFFFL | ((long)bTo[1] << 48 & 0xFFFFFFFFFFFFFFL) & 0xFFFFFFFFFFFFFFL |
            ((long)bTo[2] << 40 & 0xFFFFFFFFFFFFL) & 0xFFFFFFFFFFFFFFL | ((long)bTo[3] << 32 & 0xFFFFFFFFFFL) & 0xFFFFFFFFFFFFFFL |
            ((long)bTo[4] << 24 & 0xFFFFFFFFL) & 0xFFFFFFFFFFFFFFL | ((long)bTo[5] << 16 & 0xFFFFFFL) & 0xFFFFFFFFFFFFFFL |
            ((long)bTo[6] << 8 & 0xFFFFL) & 0xFFFFFFFFFFFFFFL | (bTo[7] & 0xFF);
}
class AddressSpace {
}
/*
 * Unconsolidated MemoryRanges for one asid, with room for its tasks.
 */
class AsidMemoryRanges {
    int asid;
    int taskCount;
    int[] tasks;
    Vector unconsolidatedRanges = new Vector();
        
    AsidMemoryRanges(int asid) {
        this.asid = asid;
    }
    void addRange(MemoryRange range) {
        unconsolidatedRanges.add(range);
    }
    int[] getTasks() {
        return this.tasks;
    }
    void addTasks(int num, int[] tasks) {
        
    }
}
class CompoundedMemoryRanges {
    Vector unconsolidatedRanges;
    
    void addRange(MemoryRange mr) {
        if (null == unconsolidatedRanges) {
            unconsolidatedRanges = new Vector();
        }
        unconsolidatedRanges.add(mr);
    }
}
/** 
 * Look up ascbasxb via the address space with ASID 1.
 */
private void establishCurrentAsid() {
    /*
     * Find the position of asid 01.
     */
    asid01Position = -1;
    for (int i=0; i < asidArray.length; i++) {
        if (asidArray[i] == 1) {
            asid01Position = i;
            i = asidArray.length;
        }
    }
    if (asid01Position != -1) {
        Object[] asid01Ranges = null;
        // ASID 1's ranges are sorted by address, so element zero is its lowest segment.
        if (((MemoryRange)asid01Ranges[0]).getVaddr() == 0) { // lowest segment in the asid
            try {
                // Word at offset 0x224 of the segment at address zero
                seek(((MemoryRange)asid01Ranges[0]).getFileoffset() + 0x224 + HEADERSIZE);
                int psatold = readInt();
                int mapIndex = findWhichMemoryRange(psatold + 0x6CL);
                if ((-1 != mapIndex) && (mapIndex >= 1000000)) {
                    mapIndex -= 1000000;
                    // ascbasxb is the word at offset 0x6C from that address
                    seek(((MemoryRange)asid01Ranges[mapIndex]).getFileoffset() +
                        (psatold - ((MemoryRange)asid01Ranges[mapIndex]).getVaddr()) + 0x6C + HEADERSIZE);
                    ascbasxb = readInt();
                } else {
                    System.err.println("Error looking for ascbasxb");
                }
            } catch (IOException e) {
                System.err.println("IOException looking for psaaold or ascbasxb");
            }
        }
    }
}
private void consolidateMemoryCompounded()
{
    // Compounded mode always has a single map at index 0. This is what getRawMemoryBytes relies on
    // when it uses mapIndex 0.
    memoryRanges = new MemoryRange[1][];
    int rangeCount = 0;
    long lastAddr = 0;
    long lastOffset = 0;
    for (int i=0; i < compoundedMemory.unconsolidatedRanges.size(); i++) {
        long addr = ((MemoryRange)compoundedMemory.unconsolidatedRanges.get(i)).getVaddr();
        long offset = ((MemoryRange)compoundedMemory.unconsolidatedRanges.get(i)).getFileoffset();
        // This first pass only counts how many ranges are needed. The first block, and any block
        // that does not follow the previous block directly in address (as 0x5000 follows
        // 0x4000) and in the file, starts a new range.
        if ((i == 0) || ((lastAddr + CHUNKSIZE) != addr) || ((lastOffset + BLOCKSIZE) != offset)) {
            /* Not adjacent to the previous block */
            rangeCount++;
        }
        lastAddr = addr;
        lastOffset = offset;
    }
    memoryRanges[0] = new MemoryRange[rangeCount];
    int thisMem = 0;
    lastAddr = 0;
    for (int i=0; i < compoundedMemory.unconsolidatedRanges.size(); i++) {
        MemoryRange mr = (MemoryRange)compoundedMemory.unconsolidatedRanges.get(i);
        if (0 == thisMem) {
            memoryRanges[0][thisMem] = mr;
            thisMem++;
            lastAddr = mr.getVaddr();
            lastOffset = mr.getFileoffset();
        } else {
            long addr = mr.getVaddr();
            if (((lastAddr + CHUNKSIZE) == addr) && ((lastOffset + BLOCKSIZE) == mr.getFileoffset())) {
                /* 'Compound' this block size */
                memoryRanges[0][thisMem-1].setSize(memoryRanges[0][thisMem-1].getSize() + BLOCKSIZE - HEADERSIZE);
            } else {
                memoryRanges[0][thisMem] = mr;
                thisMem++;
            }
            lastAddr = addr;
            lastOffset = mr.getFileoffset();
        }
    }
    // Sorting happens after merging, so blocks that follow each other in address but not in file
    // order stay as separate ranges.
    arraySort(memoryRanges[0]);
}
private void consolidateMemory()
{
    // Index i of asidArray and of memoryRanges refers to the same ASID.
    asidArray = new int[foundAsids.size()];
    memoryRanges = new MemoryRange[foundAsids.size()][];
    int rangeCount;
    /* Build the map of each asid from its unconsolidated ranges, joining adjacent
     * blocks into one range, then sort it.
     */
    /* Do each asid individually */
    for (int i=0; i < foundAsids.size(); i++) {
        AsidMemoryRanges asidMemoryRanges = (AsidMemoryRanges)foundAsids.get(i);
        asidArray[i] = asidMemoryRanges.asid;
        
        /* Establish resulting 'compound' memory count (less 'bridged' spaces) */
        long lastAddr = 0;
        long lastOffset = 0;
        rangeCount = 0;
        for (int mc=0; mc < asidMemoryRanges.unconsolidatedRanges.size(); mc++) {
            long addr = ((MemoryRange)asidMemoryRanges.unconsolidatedRanges.get(mc)).getVaddr();
            long offset = ((MemoryRange)asidMemoryRanges.unconsolidatedRanges.get(mc)).getFileoffset();
                // The first block of an ASID always counts one range. Blocks of other ASIDs
                // between two blocks in the file keep them apart.
                if ((mc == 0) || ((lastAddr + CHUNKSIZE) != addr) || ((lastOffset + BLOCKSIZE) != offset)) {
                    /* Not adjacent to the previous block */
                    rangeCount++;
            }
            lastAddr = addr;
            lastOffset = offset;
        }
        memoryRanges[i] = new MemoryRange[rangeCount];
        /* Create the 'raw map' now, by copying and/or 'bridging' ranges */
        int thisMemory = 0;
        lastAddr = 0;
        for (int memoryCount=0; memoryCount < asidMemoryRanges.unconsolidatedRanges.size(); memoryCount++) {
            MemoryRange memoryRange = (MemoryRange)asidMemoryRanges.unconsolidatedRanges.get(memoryCount);
            if (0 == thisMemory) {
                /* This the first one */
                memoryRanges[i][thisMemory] = memoryRange;
                thisMemory++;
                lastAddr = memoryRange.getVaddr();
                lastOffset = memoryRange.getFileoffset();
            } else {
                long addr = memoryRange.getVaddr();
                if (((lastAddr + CHUNKSIZE) == addr) && ((lastOffset + BLOCKSIZE) == memoryRange.getFileoffset())) {
                    /* 'Compound' this block size */
                    memoryRanges[i][thisMemory-1].setSize(memoryRanges[i][thisMemory-1].getSize() + BLOCKSIZE - HEADERSIZE);
                } else {
                    memoryRanges[i][thisMemory] = memoryRange;
                    thisMemory++;
                }
                lastAddr = addr;
                lastOffset = memoryRange.getFileoffset();
            }
        }
    }
    for (int i=0; i < memoryRanges.length; i++) {
        // Arrays of zero or one entries are already sorted.
        if (memoryRanges[i].length > 1) {
            arraySort(memoryRanges[i]);
        }
    }
}
/* Lets assume simple insertion sort will suffice */
private void arraySort(MemoryRange[] base) {
    // This is an insertion sort by virtual address, and it is stable. Already ordered input costs
    // one comparison per entry.
    for (int j=1; j < base.length; j++) {
        long element = base[j].getVaddr();
        if (element < base[j-1].getVaddr()) { // only if lower than neighbour
            // do some insertion sort
            int opening = 0;
            // The scan goes down from j-2 because j-1 is already known to be higher. Setting k to
            // 0 ends the loop after the first entry not above element.
            for (int k=j-2; k >= 0; k--) {
                if (element >= base[k].getVaddr()) {
                    opening = k+1;
                    k = 0;
                }
            }
            MemoryRange temp = base[j];
            for (int k=j; k > opening; k--) {
                base[k] = base[k-1];
            }
            base[opening] = temp;
        }
    }
}
public long readLongEx()
    throws IOException
{
    long returnLong = 0l;
    byte[] bTo = getMemoryBytes(currentAddress, 8);
    // No bytes, or fewer than 8, is reported as an IOException rather than being padded.
    if (null != bTo && bTo.length == 8) {
        returnLong = getLong(bTo);
    } else {
        throw new IOException("ZOSDump unable to read long (8 bytes)from 0x" + Long.toHexString(currentAddress));
    }
    return returnLong;
}
public int readIntEx()
    throws IOException
{
    int returnInt = 0;
    byte[] bTo = getMemoryBytes(currentAddress, 4);
    if (null != bTo && bTo.length == 4) {
        returnInt = getInt(bTo, 0);
    } else {
        throw new IOException("ZOSDump unable to read int (4 bytes) from 0x" + Long.toHexString(currentAddress));
    }
    return returnInt;
}
public short readShortEx() throws IOException
{
    short returnShort = 0;
    byte[] bTo = getMemoryBytes(currentAddress, 2);
    if (null != bTo && bTo.length == 2) {
        returnShort = getShort(bTo, 0);
    } else {
        throw new IOException("ZOSDump unable to read int (4 bytes) from 0x" + Long.toHexString(currentAddress));
    }
    return returnShort;
}
public void readFullyEx(byte[] b)
    throws IOException
{
    // All of b must be filled, or an IOException is thrown. A partial read leaves b unchanged.
    int wanted = b.length;
    byte[] bTo = getMemoryBytes(currentAddress, b.length);
    if (bTo != null) {
        if (bTo.length == wanted) {
            System.arraycopy(bTo,0,b,0,wanted);
        } else {
            throw new IOException("ZOSDump unable to read " +wanted+ "bytes for 0x" + Long.toHexString(currentAddress));
        }
    } else {
        throw new IOException("ZOSDump unable to read bytes for 0x" + Long.toHexString(currentAddress));
    }
}
public int readEx(byte[] b)
    throws IOException
{
    int bytesCopied = 0;
    byte[] bTo = getMemoryBytes(currentAddress, b.length);
    if (bTo != null) {
        // The return value is the number of bytes copied and may be less than requested. It is 0
        // when no range holds the address, never -1.
        bytesCopied = bTo.length;
        System.arraycopy(bTo,0,b,0,bytesCopied);
    }
    return bytesCopied;
}
public int readEx(byte[] b, int off, int len)
    throws IOException
{
    int bytesCopied = 0;
    byte[] bTo = getMemoryBytes(currentAddress, len);
    if (bTo != null) {
        bytesCopied = bTo.length;
        System.arraycopy(bTo,0,b,off,bytesCopied);
    }
    return bytesCopied;
}
} // ZOSdump
