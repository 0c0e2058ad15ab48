package com.alibaba.antx.cli;

import com.alibaba.antx.AntxRuntime;
import com.alibaba.antx.util.StringUtil;
import com.alibaba.antx.util.i18n.LocaleInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Console mode (-c): reads goal names from standard input, line by line, and attains them on the
 * current project. A failure is printed and the console goes on; "quit", "exit" or the end of
 * input leaves.
 */
public class Console {

    private static final String PROMPT = "antx> ";

    private final AntxRuntime runtime;

    public Console(AntxRuntime runtime) {
        this.runtime = runtime;
    }

    public void run() {
        PrintWriter out = runtime.getOut();
        BufferedReader in;

        try {
            in = new BufferedReader(new InputStreamReader(System.in, LocaleInfo.getDefault().getCharset()));
        } catch (IOException e) {
            runtime.printException(e);
            return;
        }

        while (true) {
            out.print(PROMPT);
            out.flush();

            String line;

            try {
                line = in.readLine();
            } catch (IOException e) {
                runtime.printException(e);
                break;
            }

            if (line == null) {
                out.println();
                break;
            }

            line = line.trim();

            if (line.equals("quit") || line.equals("exit")) {
                break;
            }

            String[] goals = StringUtil.split(line);

            if (goals.length == 0) {
                continue;
            }

            runtime.setGoalNames(new ArrayList(Arrays.asList(goals)));

            try {
                runtime.attainGoals();
            } catch (Exception e) {
                runtime.printException(e);
            }
        }
    }
}
