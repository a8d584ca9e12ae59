/*
 * Background loop that prepares level rows up to the row that GameScreen requests, and sleeps on
 * tileLock between requests. Rows are prepared in order, starting one past the last prepared row.
 * Rows below nextLevelRow go to currentLevel and the rest to nextLevel. A request of -1 ends the
 * thread.
 */
package unnamed;

final class RequestWorker implements Runnable {
    private final GameScreen game;

    RequestWorker(final GameScreen game) {
        this.game = game;
    }

    @Override
    public final void run() {
        while (true) {
            Integer requestedRow = this.game.requestedRow;
            // != compares the Integer objects by reference, so a new request is seen only when
            // requestedRow holds a different object.
            if (GameScreen.getHandledRow(this.game) != requestedRow) {
                GameScreen.setHandledRow(this.game, requestedRow);
                if (requestedRow.intValue() == -1) {
                    return;
                }
                try {
                    if (requestedRow.intValue() > GameScreen.getPreparedRow(this.game)) {
                        for (int row = GameScreen.getPreparedRow(this.game) + 1; row <= requestedRow.intValue(); ++row) {
                            if (row < GameScreen.getNextLevelRow(this.game)) {
                                this.game.currentLevel.prepare(row);
                            } else {
                                this.game.nextLevel.prepare(row);
                            }
                            GameScreen.setPreparedRow(this.game, row);
                        }
                    }
                } catch (final NullPointerException ex) {
                    ex.printStackTrace();
                }
            }
            // While paused, threads waiting on pauseLock are woken after each pass.
            if (this.game.paused) {
                synchronized (this.game.pauseLock) {
                    this.game.pauseLock.notifyAll();
                }
            }
            synchronized (this.game.tileLock) {
                try {
                    // The thread sleeps only if no new request arrived since this pass began;
                    // whoever sets requestedRow has to notify tileLock to wake it.
                    if (this.game.requestedRow == requestedRow) {
                        this.game.tileLock.wait();
                    }
                } catch (final InterruptedException ex2) {}
            }
        }
    }
}
