// Stand-in for FFmpegAndroid's FFmpeg (com.github.hiteshsondhi88.libffmpeg): runs commands with this
// machine's ffmpeg. Setting: Java system property stub.ffmpeg.path (default /usr/bin/ffmpeg).
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FFmpeg {
    private static FFmpeg instance;

    private final String binary = System.getProperty("stub.ffmpeg.path", "/usr/bin/ffmpeg");
    private final List<Process> running = new CopyOnWriteArrayList<>();

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    public void loadBinary(FFmpegLoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        if (!new File(binary).canExecute()) {
            throw new FFmpegNotSupportedException("ffmpeg not found at " + binary);
        }
        if (handler != null) {
            handler.onSuccess();
        }
    }

    /**
     * Runs ffmpeg with cmd on a worker thread. Each output line (stdout and stderr, '\r' ends a line
     * too) goes to onProgress; the whole output goes to onSuccess (exit 0) or onFailure. A command
     * ended by killRunningProcesses reports nothing more. Commands may overlap, so a command
     * started from another command's callback runs at once.
     */
    public void execute(final String[] cmd, final d handler) throws FFmpegCommandAlreadyRunningException {
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.onStart();
                StringBuilder output = new StringBuilder();
                Process process = null;
                int exit;
                try {
                    List<String> args = new ArrayList<>();
                    args.add(binary);
                    args.addAll(Arrays.asList(cmd));
                    process = new ProcessBuilder(args).redirectErrorStream(true).start();
                    running.add(process);
                    process.getOutputStream().close();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append('\n');
                        handler.onProgress(line);
                    }
                    exit = process.waitFor();
                } catch (Exception e) {
                    output.append(e);
                    exit = -1;
                }
                if (process != null && !running.remove(process)) {
                    return;
                }
                if (exit == 0) {
                    handler.onSuccess(output.toString());
                } else {
                    handler.onFailure(output.toString());
                }
                handler.onFinish();
            }
        }, "ffmpeg").start();
    }

    public void killRunningProcesses() {
        for (Process process : running) {
            running.remove(process);
            process.destroy();
        }
    }
}
