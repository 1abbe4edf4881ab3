package com.welvetra.svoice.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 磁盘文件缓存工具类
 * 提供字节数组/Serializable对象的磁盘读写能力
 * 支持容量限制和容量自动清理机制
 * 核心功能：1. 磁盘数据读写（字节/对象） 2. 缓存容量管理与清理
 */
public class DiskCache {
    // 实例缓存映射：存储已实例化的DiskCache对象，键为缓存路径+进程ID
    private static Map<String, DiskCache> instances = new HashMap<String, DiskCache>();
    // 文件缓存存储核心：负责文件定位、容量管理
    private FileCache store;

    /**
     * 初始化磁盘缓存，校验缓存目录，创建文件缓存存储实例。
     * 核心：保证缓存目录存在，失败抛运行时异常
     *
     * @param cacheRoot     缓存根目录（File类型）
     * @param maxCacheSize  最大缓存容量限制（字节）
     * @param maxFileCount  最大缓存文件数量限制
     */
    private DiskCache(File cacheRoot, long maxCacheSize, int maxFileCount) {
        // Failing to create the directory throws out of open, and so out of the VoiceStorage
        // constructor.
        if (!cacheRoot.exists() && !cacheRoot.mkdirs()) {
            throw new RuntimeException("can't make dirs in " + cacheRoot.getAbsolutePath());
        }
        this.store = new FileCache(cacheRoot, maxCacheSize, maxFileCount);
    }

    /**
     * 打开默认容量的磁盘缓存（50000000字节容量，最大Integer文件数量限制）
     *
     * @param cacheRoot 缓存根目录
     * @return DiskCache实例
     */
    public static DiskCache open(File cacheRoot) {
        // The default limit is 50,000,000 bytes; the file count is effectively unlimited.
        return openWithLimits(cacheRoot, 50000000L, Integer.MAX_VALUE);
    }

    /**
     * 打开自定义容量限制的磁盘缓存（基于进程的单例缓存，避免重复实例化）
     * 以缓存路径+进程ID为键，保证同一进程同一路径仅创建一个实例
     *
     * @param cacheRoot     缓存根目录
     * @param maxCacheSize  最大缓存容量限制（字节）
     * @param maxFileCount  最大缓存文件数量限制
     * @return DiskCache单例实例
     */
    public static DiskCache openWithLimits(File cacheRoot, long maxCacheSize, int maxFileCount) {
        // 进程唯一的缓存键：缓存绝对路径+进程ID
        DiskCache instance = instances.get(cacheRoot.getAbsoluteFile() + processKey());
        // There is one instance per directory and process. Limits passed in a later call for the
        // same directory are ignored.
        if (instance == null) {
            instance = new DiskCache(cacheRoot, maxCacheSize, maxFileCount);
            instances.put(cacheRoot.getAbsolutePath() + processKey(), instance);
        }
        return instance;
    }

    /**
     * 生成进程键（基于当前进程ID）
     * 用于实现进程级别的缓存单例，避免跨进程缓存冲突
     *
     * @return 进程唯一键（字符串）
     */
    private static String processKey() {
        return "_" + android.os.Process.myPid();
    }

    /**
     * 将字节数组数据写入磁盘缓存（无过期时间）
     * 写入后登记文件，必要时清理旧文件
     *
     * @param key    缓存键（唯一标识缓存条目）
     * @param bytes  待写入的字节数组
     */
    public void writeBytes(String key, byte[] bytes) {
        // The file name comes from key.hashCode(), so two keys with equal hashes share one file
        // and overwrite each other.
        File f = store.fileFor(key);
        // An existing entry for the key leaves the counts before it is overwritten.
        store.deleteKey(key);
        FileOutputStream out = null;
        // addFile runs in finally even when opening or writing failed, so the file is registered
        // with whatever length it has.
        try {
            out = new FileOutputStream(f);
            out.write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // 登记文件：更新容量统计与时间戳
            store.addFile(f);
        }
    }

    /**
     * 将字节数组数据写入磁盘缓存（带过期时间）
     * 先为字节数组添加过期头，再调用无过期缓存写入逻辑
     *
     * @param key    缓存键
     * @param bytes  待写入的字节数组
     * @param maxAge 最大存活时间（秒）
     */
    public void writeBytesWithExpiry(String key, byte[] bytes, int maxAge) {
        // maxAge is in seconds. The header goes in front of the payload before the plain write.
        writeBytes(key, EntryHeader.withHeader(maxAge, bytes));
    }

    /**
     * 从磁盘缓存读取字节数组数据（自动判断过期状态）
     * 无数据/过期数据均返回null，过期文件会被删除
     * 读取时刷新文件访问时间戳
     *
     * @param key 缓存键
     * @return 缓存数据字节数组，无数据/过期返回null
     */
    public byte[] readBytes(String key) {
        RandomAccessFile raf = null;
        boolean expired = false;
        try {
            // A read counts as use, so entries that are read are evicted later than unread ones.
            File f = store.touchFile(key);
            if (!f.exists()) {
                return null;
            }
            raf = new RandomAccessFile(f, "r");
            byte[] data = new byte[(int) raf.length()];
            raf.read(data);
            // Data without a valid header never expires.
            if (isExpired(data)) {
                expired = true;
            } else {
                return EntryHeader.stripHeader(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (expired) {
            // 文件关闭后删除过期数据
            remove(key);
        }
        return null;
    }

    /**
     * 将Serializable对象存入磁盘缓存（无过期时间）
     *
     * @param key   缓存键
     * @param value 待存储的Serializable对象
     */
    public void putObject(String key, Serializable value) {
        // -1 is the only "no expiry" value. 0 or a negative number still writes a header, so such
        // an entry expires on the first read after the save millisecond.
        putObjectWithExpiry(key, value, -1);
    }

    /**
     * 将Serializable对象存入磁盘缓存（带过期时间）
     * 过期时间为-1时不写过期头
     *
     * @param key    缓存键
     * @param value  待存储的Serializable对象
     * @param maxAge 最大存活时间（秒）
     */
    public void putObjectWithExpiry(String key, Serializable value, int maxAge) {
        ObjectOutputStream oos = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            // Any field that cannot be serialized throws here. The exception is printed and
            // nothing is written.
            oos.writeObject(value);
            byte[] data = baos.toByteArray();
            if (maxAge == -1) {
                writeBytes(key, data);// 不设过期时间
            } else {
                writeBytesWithExpiry(key, data, maxAge);// 带过期头写入
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                oos.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * 从磁盘缓存读取Serializable对象
     * 自动过滤过期数据，反序列化失败/无数据返回null
     *
     * @param key 缓存键
     * @return 缓存的Object对象，无数据/过期/反序列化失败返回null
     */
    public Object getObject(String key) {
        // Null covers three cases: no file, an expired entry, and a read or deserialization
        // failure. The caller casts the result.
        byte[] data = readBytes(key);
        if (data != null) {
            ByteArrayInputStream bais = null;
            ObjectInputStream ois = null;
            try {
                bais = new ByteArrayInputStream(data);
                ois = new ObjectInputStream(bais);
                return ois.readObject();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (bais != null) {
                        bais.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (ois != null) {
                        ois.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * 删除指定键的缓存文件
     *
     * @param key 缓存键
     * @return 删除成功返回true，否则返回false
     */
    public boolean remove(String key) {
        // Returns false when no file exists for the key.
        return store.deleteKey(key);
    }

    /**
     * 判断缓存数据是否已过期（内部工具方法）
     * 基于字节数据的过期头解析，返回过期状态
     *
     * @param data 缓存数据字节数组
     * @return 已过期返回true，有效返回false
     */
    private boolean isExpired(byte[] data) {
        String[] entryHeader = EntryHeader.parseHeader(data);
        if (entryHeader != null && entryHeader.length == 2) {
            String timeStr = entryHeader[0];
            // 去除时间戳前导0，简化解析
            while (timeStr.startsWith("0")) {
                timeStr = timeStr.substring(1, timeStr.length());
            }
            long saveTime = Long.valueOf(timeStr);
            long maxAge = Long.valueOf(entryHeader[1]);
            long now = System.currentTimeMillis();
            // Example: saved at 1,000,000 ms with maxAge 30 s, the entry is expired once now >
            // 1,030,000.
            if (now > (saveTime + maxAge * 1000)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 缓存条目过期头处理工具类（内部静态工具）
     * 封装缓存数据过期头的生成、解析、剥离逻辑
     */
    private static class EntryHeader {

        /**
         * 生成带过期头的字节数据（内部工具方法）
         * 过期头格式：13位时间戳 + "-" + 过期时长 + " " + 原始数据
         *
         * @param maxAge 最大存活时间（秒）
         * @param data   原始缓存数据字节数组
         * @return 带过期头的完整字节数组
         */
        private static byte[] withHeader(int maxAge, byte[] data) {
            // The header is ASCII digits, '-' and a space, so its byte length equals its character
            // length.
            String timeInMilliString = buildHeaderPrefix(maxAge);
            byte[] newData = new byte[timeInMilliString.getBytes().length + data.length];
            System.arraycopy(timeInMilliString.getBytes(), 0, newData, 0, timeInMilliString.getBytes().length);
            System.arraycopy(data, 0, newData, timeInMilliString.getBytes().length, data.length);
            return newData;
        }

        /**
         * 判断数据是否包含有效过期头
         * 校验数据长度、格式（时间戳位数-过期时长空格）
         *
         * @param data 缓存数据字节数组
         * @return 包含有效过期头返回true，否则返回false
         */
        private static boolean hasHeader(byte[] data) {
            // Header layout: bytes 0-12 hold the timestamp, byte 13 is '-', then the maxAge
            // digits, then a space. Example: "0001234567890-60 " puts the space at 16 and the
            // payload at 17. A space index above 14 requires at least one maxAge digit.
            if (data != null && data.length > 15 && data[13] == '-' && indexOf(data, ' ') > 14) {
                return true;
            }
            return false;
        }

        /**
         * 解析数据中的过期头（内部工具方法）
         * 提取过期头中的「存储时间戳」和「过期时长」，无头返回null
         *
         * @param data 缓存数据字节数组
         * @return 长度为2的字符串数组：[0]-存储时间戳，[1]-过期时长（秒），无头返回null
         */
        private static String[] parseHeader(byte[] data) {
            if (hasHeader(data)) {
                String timeInMills = new String(copyRange(data, 0, 13));
                String maxAge = new String(copyRange(data, 14, indexOf(data, ' ')));
                return new String[]{timeInMills, maxAge};
            }
            return null;
        }

        /**
         * 剥离数据中的过期头，返回原始缓存数据
         * 有头返回去头后的字节数组，无头返回原数据
         *
         * @param data 带/不带过期头的缓存字节数组
         * @return 原始缓存数据字节数组
         */
        private static byte[] stripHeader(byte[] data) {
            // The payload starts right after the first space, which ends the header.
            return hasHeader(data) ? copyRange(data, indexOf(data, ' ') + 1, data.length) : data;
        }

        /**
         * 生成过期头前缀（13位时间戳 + "-" + 过期时长 + " "）
         * 时间戳不足13位时左侧补0
         *
         * @param maxAge 最大存活时间（秒）
         * @return 过期头前缀字符串
         */
        private static String buildHeaderPrefix(int maxAge) {
            String timeInMills = "" + System.currentTimeMillis();
            // Padding to 13 digits keeps '-' at index 13, where hasHeader looks for it. A longer
            // timestamp would move it, and the header would no longer be recognized.
            while (timeInMills.length() < 13) {
                timeInMills = "0" + timeInMills;
            }
            return timeInMills + "-" + maxAge + " ";
        }

        /**
         * 查找字节数组中指定字符的索引（内部工具方法）
         * 遍历字节数组，返回目标字符首次出现的位置，无则返回-1
         *
         * @param data      字节数组
         * @param character 目标查找字符
         * @return 字符索引，不存在返回-1
         */
        private static int indexOf(byte[] data, char character) {
            // Bytes are compared with a char, which matches only for ASCII characters such as '-'
            // and ' '.
            for (int i = 0; i < data.length; i++) {
                if (data[i] == character) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * 复制字节数组指定范围的子数组（内部工具方法）
         * 封装数组拷贝逻辑，支持范围校验（start > end抛参数异常）
         *
         * @param original 原始字节数组
         * @param start    复制起始索引（包含）
         * @param end      复制结束索引（不包含）
         * @return 复制后的子字节数组
         */
        private static byte[] copyRange(byte[] original, int start, int end) {
            // An end past the array gives a zero-filled tail. Example: length 10, start 8, end 12
            // gives 4 bytes, 2 copied and 2 zero.
            int len = end - start;
            if (len < 0) {
                throw new IllegalArgumentException(start + " > " + end);
            }
            byte[] result = new byte[len];
            System.arraycopy(original, start, result, 0, Math.min(original.length - start, len));
            return result;
        }
    }

    /**
     * 文件缓存核心管理类（内部类）
     * 负责缓存文件的定位、删除、容量/数量限制、LRU清理、时间戳管理
     * 通过时间戳记录文件最近使用时间，实现最久未使用的文件清理
     */
    public class FileCache {
        /**
         * 缓存文件-修改时间映射：记录文件最近修改时间，用于LRU清理排序
         */
        private final Map<File, Long> fileTimes = Collections.synchronizedMap(new HashMap<File, Long>());
        // 缓存根目录
        protected File directory;
        // 最大容量限制（字节）
        private final long maxSize;
        // 最大文件数量限制
        private final int maxCount;
        // 原子类型当前总容量（线程安全）
        private final AtomicLong totalSize;
        // 原子类型当前文件数量（线程安全）
        private final AtomicInteger fileCount;

        /**
         * 初始化文件缓存管理实例
         * 加载缓存目录下的现有文件，统计容量和文件数量
         *
         * @param directory 缓存根目录
         * @param maxSize   最大容量限制（字节）
         * @param maxCount  最大文件数量限制
         */
        private FileCache(File directory, long maxSize, int maxCount) {
            this.directory = directory;
            this.maxSize = maxSize;
            this.maxCount = maxCount;
            totalSize = new AtomicLong();
            fileCount = new AtomicInteger();
            loadExisting();
        }

        /**
         * 删除指定键对应的缓存文件
         *
         * @param key 缓存键
         * @return 删除成功返回true，失败返回false
         */
        private boolean deleteKey(String key) {
            File file = fileFor(key);
            long size = sizeOf(file);
            if (!file.delete()) {
                return false;
            }
            // The deleted entry leaves the counts and the usage times.
            if (fileTimes.remove(file) != null) {
                totalSize.addAndGet(-size);
                fileCount.addAndGet(-1);
            }
            return true;
        }

        /**
         * 异步加载缓存目录下的现有文件，统计初始容量和数量
         * 子线程实现，避免阻塞主线程
         */
        private void loadExisting() {
            // Counting runs on a new thread, so totalSize and fileCount read 0 until it finishes.
            // It adds to the counts, and skips files that a write registered in the meantime.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // 缓存目录下的文件列表
                    File[] files = directory.listFiles();
                    if (files != null) {
                        // 累计文件总大小
                        int cSize = 0;
                        // 累计文件总数量
                        int cCount = 0;
                        for (File file : files) {
                            if (fileTimes.containsKey(file)) {
                                continue;
                            }
                            // 叠加文件大小
                            cSize += sizeOf(file);
                            // 数量自增
                            cCount += 1;
                            // 记录文件最近修改时间
                            fileTimes.put(file, file.lastModified());
                        }
                        // 设置总容量
                        totalSize.addAndGet(cSize);
                        // 设置缓存文件数量
                        fileCount.addAndGet(cCount);
                    }
                }
            }).start();
        }

        /**
         * 添加缓存文件，更新缓存统计数据，触发容量/数量超限清理
         * 逻辑：
         * 1. 先保证文件数量不超限（优先清理文件数量）
         * 2. 再保证总容量不超限（清理文件直到满足容量限制）
         * 3. 更新总容量、文件数量、文件最近使用时间
         *
         * @param newFile 新增的缓存文件
         */
        private void addFile(File newFile) {
            // 数量超限优先清理：循环清理直到文件数量满足限制
            int count = fileCount.get();
            // The count limit is enforced before the size limit. Least recently used files are
            // evicted until one more file fits.
            while (count + 1 > maxCount) {
                long removeVal = evictOldest();
                // 清理后更新总容量
                totalSize.addAndGet(-removeVal);
                // 清理后文件数量自减
                count = fileCount.addAndGet(-1);
            }
            // 新增文件，数量自增
            fileCount.addAndGet(1);
            // 获取新增文件大小
            long newFileSize = sizeOf(newFile);
            // 容量超限清理：循环清理直到总容量 ≤ 最大容量限制
            while (totalSize.get() + newFileSize > maxSize && !fileTimes.isEmpty()) {
                // The new file's size is measured after it was written. Older files are evicted
                // until the total plus that size fits maxSize, or none is left.
                long removeVal = evictOldest();
                // 清理后更新总容量
                totalSize.addAndGet(-removeVal);
                fileCount.addAndGet(-1);
            }
            // 更新总容量，加上新增文件大小
            totalSize.addAndGet(newFileSize);
            // 获取当前时间作为文件操作时间
            Long currentTime = System.currentTimeMillis();
            // 设置文件修改时间
            newFile.setLastModified(currentTime);
            // 记录文件最新时间
            fileTimes.put(newFile, currentTime);
        }

        /**
         * 获取键对应的缓存文件，并更新其修改时间，标记为「最近使用」
         * 用于LRU清理：访问文件时调用，避免文件被优先清理
         *
         * @param key 缓存键
         * @return 缓存文件对象
         */
        private File touchFile(String key) {
            // Reads go through here and refresh the time of a registered entry. A key without a
            // file is not registered, and a file that the scan has not reached is left to it.
            File file = fileFor(key);
            // 刷新文件访问时间
            Long currentTime = System.currentTimeMillis();
            if (file.setLastModified(currentTime) && fileTimes.containsKey(file)) {
                // 记录最新时间
                fileTimes.put(file, currentTime);
            }
            return file;
        }

        /**
         * 获取文件大小（内部工具方法）
         *
         * @param file 目标文件
         * @return 文件大小（字节）
         */
        private long sizeOf(File file) {
            return file.length();
        }

        /**
         * 根据键生成对应的缓存文件（键哈希码作为文件名）
         * 避免特殊字符导致的文件命名问题，统一缓存文件命名规则
         *
         * @param key 缓存键
         * @return 缓存文件对象
         */
        private File fileFor(String key) {
            // The name is the decimal hashCode and may start with '-'.
            return new File(directory, key.hashCode() + "");
        }

        /**
         * 清理最久未使用的文件（LRU算法实现）
         * 遍历文件最近时间映射，找到最久未访问的文件并删除
         *
         * @return 清理文件的大小（字节），无文件返回0
         */
        private long evictOldest() {
            // Returns 0 with no entries, so callers subtract nothing.
            if (fileTimes.isEmpty()) {
                return 0L;
            }
            // 定义存储最久未使用文件
            File oldest = null;
            // 定义存储最久未使用文件的修改时间
            Long oldestTime = null;
            // 获取全部文件时间记录
            Set<Map.Entry<File, Long>> entrySet = fileTimes.entrySet();
            // 同步代码块，防止遍历时文件列表被修改
            synchronized (fileTimes) {
                for (Map.Entry<File, Long> entry : entrySet) {
                    // 无oldest锚点时，初始化锚点
                    if (oldest == null) {
                        oldest = entry.getKey();
                        oldestTime = entry.getValue();
                    } else {
                        Long time = entry.getValue();
                        if (time < oldestTime) {
                            // 更新更早的锚点
                            oldestTime = time;
                            oldest = entry.getKey();
                        }
                    }
                }
            }
            // 获取待删除文件大小
            long fileSize = sizeOf(oldest);
            // The record goes even when the file is already gone, so it is never picked again.
            oldest.delete();
            // 移除文件时间记录
            fileTimes.remove(oldest);
            return fileSize;
        }
    }

}
