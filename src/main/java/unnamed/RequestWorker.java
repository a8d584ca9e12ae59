package unnamed;

final class RequestWorker implements Runnable {
    private final GameScreen game;

    RequestWorker(final GameScreen game) {
        this.game = game;
    }

    @Override
    public final void run() {
        while (true) {
            Integer stage = this.game.requestedRow;
            if (GameScreen.getHandledRow(this.game) != stage) {
                GameScreen.setHandledRow(this.game, stage);
                if (stage.intValue() == -1) {
                    return;
                }
                try {
                    if (stage.intValue() > GameScreen.getPreparedRow(this.game)) {
                        for (int index = GameScreen.getPreparedRow(this.game) + 1; index <= stage.intValue(); ++index) {
                            if (index < GameScreen.getNextLevelRow(this.game)) {
                                this.game.currentLevel.prepare(index);
                            } else {
                                this.game.nextLevel.prepare(index);
                            }
                            GameScreen.setPreparedRow(this.game, index);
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
            synchronized (this.game.tileLock) {
                try {
                    if (this.game.requestedRow == stage) {
                        this.game.tileLock.wait();
                    }
                } catch (final InterruptedException ex2) {}
            }
        }
    }
}
