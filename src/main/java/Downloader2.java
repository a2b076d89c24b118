/*
 * Downloads an HTTP resource into a local file on a background thread and reports progress through
 * the shared Application object. start stores the target file name, shows the download screen and
 * starts a thread whose run calls allowResume and then download, with the URL and flags read from
 * Application. download appends to whatever the file already holds by sending a Range request,
 * checks the response and free space, and copies the body in 1 KB chunks. cancel and setResumable
 * talk to the running loop only through the cancelled and resumable fields. closeStreams runs
 * after every attempt.
 */
import com.siemens.mp.game.Light;
import com.siemens.mp.io.File;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

public final class Downloader2 implements DownloadControl, Runnable {

    private Application app;
    private String url;
    /**
     * Polled after each written chunk and by the wait loop for the free-space prompt; it is set by
     * cancel and by the error path in download.
     */
    private boolean cancelled;
    private HttpConnection connection;
    private int responseCode;
    private InputStream inputStream;
    /**
     * Set only by start; run skips the download while it is still false.
     */
    private boolean started;
    private Thread downloadThread;
    private File file;
    private int fileHandle;
    /**
     * Cleared while the free-space prompt is shown. If it is still false when the prompt ends,
     * download stops without reading the body.
     */
    private boolean resumable = false;
    /**
     * Holds the backlight state that togglePause flips and isPaused reports.
     */
    public boolean lightOn = false;
    /**
     * Derived from the Accept-Ranges response header on each download call.
     */
    private boolean rangeSupported = false;

    public Downloader2(Application app) {
        this.app = app;
    }

    /**
     * The url argument is passed on as download's saveAs file name, while the request goes to
     * app.downloadUrl.
     */
    public final void start(String url) {
        started = true;
        this.url = url;
        app.showScreen(app.downloadScreen);
        downloadThread = new Thread(this);
        downloadThread.start();
    }

    public final void run() {
        try {
            // Resets cancelled and resumable, so a cancel or a declined prompt from an earlier run
            // does not stop this one.
            allowResume();
            if (started) download(app.downloadUrl, url, app.resumeDownload, app.continueAfterDownload);
        } catch (SecurityException e) {
        } catch (Exception e) {
            app.showMessage("Ошибка", "Ошибка при загрузке");
        }
    }

    public final void allowResume() {
        cancelled = false;
        resumable = true;
    }

    public final void setResumable(boolean resumable) {
        this.resumable = resumable;
    }

    public final void cancel() {
        cancelled = true;
    }

    /**
     * With resume false, an existing file is deleted first, so its length is 0 and the Range
     * request starts at byte 0. For example, with resume true and 3000 bytes on disk, writing
     * seeks to 3000 and asks for bytes=3000-.
     */
    public final void download(String url, String saveAs, boolean resume, boolean continueAfterDownload) {
        String t = "Загрузка";

        // Сначала закрываем любые предыдущие соединения
        closeStreams();

        String m = "Соединение с сервером";
        String size = "";
        String speed = "";
        int fileSize = 0;

        // Обновляем UI для отображения процесса соединения
        app.showProgress(t, m, size, speed, fileSize);

        try {
            // Если не режим продолжения и файл существует - удаляем
            if (!resume && (File.exists(saveAs) != -1)) {
                try {
                    File.delete(saveAs);
                } catch (IOException e) { }
            }

            // Открываем файл для записи
            file = new File();
            fileHandle = file.open(saveAs);

            // A negative handle from File.open means the file could not be opened.
            if (fileHandle < 0) {
                throw new Exception("Ошибка открытия файла: " + saveAs);
            }

            // Устанавливаем соединение
            connection = (HttpConnection) Connector.open(url);

            // Продолжаем запись с конца уже имеющегося файла
            int downloadedBytes = file.length(fileHandle);
            file.seek(fileHandle, downloadedBytes);

            // Запрашиваем данные начиная с уже загруженного объёма
            connection.setRequestProperty("Range", "bytes=" + downloadedBytes + "-");

            // Проверяем поддержку Range-запросов
            String acceptRanges = connection.getHeaderField("Accept-Ranges");
            // A missing header or the value "none", in any letter case, counts as no range
            // support.
            if (acceptRanges != null && !acceptRanges.toUpperCase().equals("NONE")) {
                rangeSupported = true;
            } else {
                rangeSupported = false;
            }

            // Если это режим докачки и сервер НЕ поддерживает Range - выбрасываем исключение
            if (resume && !rangeSupported) {
                throw new IOException("Сервер не поддерживает докачивания");
            }

            // Получаем код ответа
            responseCode = connection.getResponseCode();

            // Проверяем код ответа
            if (responseCode != HttpConnection.HTTP_OK && responseCode != HttpConnection.HTTP_PARTIAL) {
                throw new Exception("HTTP " + responseCode + ": " + connection.getResponseMessage());
            }

            // Получаем размер файла
            int contentLength = (int) connection.getLength();

            // Для режима докачки добавляем уже загруженное
            if (resume) {
                contentLength += downloadedBytes;
            }

            // Проверяем свободное место
            final int safetyMargin = 1024;
            // Keeps 1024 bytes in reserve. For example, 6024 free bytes give 5000, which is less
            // than 10000 needed.
            int freeMemory = File.spaceAvailable() - safetyMargin;

            if (freeMemory < contentLength && !rangeSupported) {
              // Сервер НЕ поддерживает докачки и места не хватает - ошибка
                throw new Exception ("Недостаточно свободного места на диске, т.к. сервер не поддерживает докачивания.\n\rСвободно: "+freeMemory+"\n\rНеобходимо: "+contentLength);
            } else if (freeMemory < contentLength && rangeSupported) {
              // Сервер поддерживает докачку, но места не хватает - спрашиваем
                String truncateMsg = "Недостаточно свободного места на диске" +
                    "\n\rСвободно: " + freeMemory +
                    "\n\rНеобходимо: " + contentLength +
                    " но, т.к. сервер поддерживает докачивание," +
                    " вы можете загрузить часть файла до заполнения памяти, а после догрузить оставшуюся часть." +
                    " Вы согласны загрузить файл в несколько частей?";
                final Alert alert = new Alert("Не хватает памяти", truncateMsg, null, AlertType.CONFIRMATION);
                app.yesCommand = new Command("Да", Command.SCREEN, 1);
                app.noCommand = new Command("Нет", Command.SCREEN, 1);
                alert.addCommand(app.yesCommand);
                alert.addCommand(app.noCommand);
                alert.setCommandListener(app);
                // Ждём ответа: Да снова разрешает докачку, Нет отменяет загрузку
                resumable = false;
                app.showScreen(alert);
                // Polls every 100 ms until the alert's command handling calls setResumable(true)
                // or cancel().
                while (!resumable && !cancelled) {
                    Thread.sleep(100);
                }
            }

            // Если режим без докачки - отменяем
            if (!resumable) {
                // Marks the download as cancelled, so neither completion action below runs.
                cancel();
            }
            // Открываем поток для чтения
            else if ((downloadedBytes == 0) || ((contentLength >= 0) && (downloadedBytes < contentLength))) {

                int bytesRead;
                int bytesPerSecond = 0;
                long lastTime = 0;
                long startTime = System.currentTimeMillis();

                // Начальное отображение
                if (contentLength > 0) {
                    // Integer division in KB, so 10000 bytes show as 9 KB.
                    fileSize = contentLength / 1024;
                    m = "Размер: " + fileSize + "Кб";
                    size = "Осталось: ?";
                    speed = "Скорость: ?";
                    app.showProgress(t, m, size, speed, fileSize);
                } else {
                    fileSize = 0;
                    m = "Размер: ?";
                    size = "Скорость: ?";
                    speed = "";
                    app.showProgress(t, m, size, speed, fileSize);
                }

                inputStream = connection.openInputStream();
                byte[] buffer = new byte[1024];
                int totalRead = 0;

                while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
                    totalRead += bytesRead;
                    // A static counter, so traffic adds up across all downloads.
                    Application.downloaderTraffic += bytesRead;
                    file.write(fileHandle, buffer, 0, bytesRead);

                    // Counts only the bytes read in this call, not the bytes already on disk.
                    int downloadedKB = totalRead / 1024;
                    lastTime = System.currentTimeMillis();
                    long deltaTime = lastTime - startTime;

                    // Вычисляем скорость
                    if (deltaTime != 0) {
                        // Converts bytes per millisecond into bytes per second. For example, 20480
                        // bytes in 4000 ms gives 5120 B/s; the long arithmetic keeps 1000 *
                        // totalRead from overflowing int.
                        bytesPerSecond = (int) (1000L * totalRead / deltaTime);
                    }

                    // Если размер известен, вычисляем оставшееся время
                    if (fileSize > 0) {
                        int remainingKB = fileSize - downloadedKB;
                        int remainingSeconds = 0;

                        if (bytesPerSecond != 0) {
                            // For example, 100 KB left at 5120 B/s gives 1024 * 100 / 5120 = 20 s.
                            // With a zero rate, the else branch assumes 1 byte per second.
                            remainingSeconds = 1024 * remainingKB / bytesPerSecond;
                        } else {
                            remainingSeconds = 1024 * remainingKB;
                        }

                        int minutes = remainingSeconds / 60;
                        int seconds = remainingSeconds % 60;

                        // For example, 50 KB of 200 KB shows 25%.
                        m = "Загрузка " + (downloadedKB * 100 / fileSize) + "%";
                        size = downloadedKB + "Кб/" + fileSize + "Кб";

                        // Правильное отображение секунд
                        String secondsStr = (seconds < 10) ? "0" + seconds : "" + seconds;
                        String remaining = "Осталось: " + minutes + ":" + secondsStr;
                        speed = "Скорость: " + bytesPerSecond + " б/с";

                        app.updateProgress(m, size, remaining, speed, downloadedKB);
                    } else {
                        m = downloadedKB + "Кб";
                        speed = "Скорость: " + bytesPerSecond + " б/с";

                        app.updateProgress(t, m, speed, "", 0);
                    }

                    // Checked only after a chunk is written, so up to one more buffer reaches the
                    // file after cancel().
                    if (cancelled) {
                        break;
                    }
                }
            }

            // Сообщаем об успешном завершении
            if (!cancelled && !continueAfterDownload) {
                app.showMessage("Загрузка", "Загрузка завершена успешно");
            }

            // Передаём управление дальше после завершения загрузки
            if (!cancelled && continueAfterDownload) {
                // Hands completion to the application as if completeCommand had been chosen on the
                // download screen.
                app.commandAction(app.completeCommand, app.downloadScreen);
            }

        } catch (Exception e) {
            // Shows the exception's own message and marks the download cancelled; the finally
            // block still closes all resources.
            app.showMessage("Ошибка", e.getMessage());
            cancelled = true;
            return;
        } finally {
            // Гарантируем закрытие всех ресурсов
            closeStreams();
        }
    }

    /**
     * Closes the file, then the connection, then the input stream, each in its own try so a
     * failure on one does not skip the others. A field is set to null only if its close call did
     * not throw.
     */
    public final void closeStreams() {
        // Закрываем файл
        try {
            if (file != null) {
                file.close(fileHandle);
            }
            file = null;
        } catch (Exception e) {
            app.showMessage("Ошибка", "Закрытия файла: " + fileHandle);
        }

        // Закрываем соединение
        try {
            if (connection != null) {
                connection.close();
            }
            connection = null;
        } catch (Exception e) {
            app.showMessage("Ошибка", "Закрытия соединения с сервером");
        }

        // Закрываем входной поток
        try {
            if (inputStream != null) {
                inputStream.close();
            }
            inputStream = null;
        } catch (Exception e) {
            app.showMessage("Ошибка", "Закрытия входного потока");
        }

        // Вызываем сборщик мусора
        System.gc();
    }

    /**
     * Toggles only the device backlight through the Light class; the transfer is not touched.
     */
    public final void togglePause() {
        lightOn = !lightOn;
        if (lightOn) {
            Light.setLightOn();
        } else {
            Light.setLightOff();
        }
    }

    public final boolean isPaused() {
        return lightOn;
    }
}
