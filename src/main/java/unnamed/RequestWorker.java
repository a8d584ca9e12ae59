package unnamed;

final class RequestWorker implements Runnable {
    private final GameScreen game;

    RequestWorker(final GameScreen game) {
        this.game = game;
    }

    @Override
    public final void run() {
        while (true) {
            Integer requestedRow = this.game.loadedStage;
            if (GameScreen.getLoadedStageValue(this.game) != requestedRow) {
                GameScreen.setLoadedStageValue(this.game, requestedRow);
                if (requestedRow.intValue() == -1) {
                    return;
                }
                try {
                    if (requestedRow.intValue() > GameScreen.progressOf(this.game)) {
                        for (int row = GameScreen.progressOf(this.game) + 1; row <= requestedRow.intValue(); ++row) {
                            if (row < GameScreen.getStageY(this.game)) {
                                this.game.currentRoad.prepare(row);
                            } else {
                                this.game.nextRoad.prepare(row);
                            }
                            GameScreen.setProgress(this.game, row);
                        }
                    }
                } catch (final NullPointerException ex) {
                    ex.printStackTrace();
                }
            }
            if (this.game.paused) {
                synchronized (this.game.pauseLock) {
                    this.game.pauseLock.notifyAll();
                }
            }
            synchronized (this.game.scoreLock) {
                try {
                    if (this.game.loadedStage == requestedRow) {
                        this.game.scoreLock.wait();
                    }
                } catch (final InterruptedException ex2) {}
            }
        }
    }
}
