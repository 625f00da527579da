/*
 * Lazily created singleton holding one Rectangle that fades in or out over 500 ms to cover the UI;
 * init must supply the rectangle before showBlockingRectangle is called.
 */
package mp3tag.controls;

import javafx.animation.FadeTransition;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

public class BlockingRectangle {

    private Rectangle blockingRectangle;

    private static BlockingRectangle instance;

    private BlockingRectangle() {}

    public static BlockingRectangle getInstance(){
        if(instance == null){
            instance = new BlockingRectangle();
        }
        return instance;
    }

    public BlockingRectangle init(Rectangle rectangle){
        this.blockingRectangle = rectangle;
        return instance;
    }

    /**
     * Showing makes the rectangle visible before fading from 0 to 1; hiding keeps it visible
     * through the fade from 1 to 0 and only then hides it.
     */
    public void showBlockingRectangle(boolean visible) {
        if(visible) {
            blockingRectangle.setVisible(true);
        }
        FadeTransition ft = new FadeTransition(Duration.millis(500), blockingRectangle);
        ft.setFromValue(visible ? 0.0 : 1.0);
        ft.setToValue(visible ? 1.0 : 0.0);
        ft.setCycleCount(1);
        ft.setAutoReverse(false);
        ft.play(); // start animation
        ft.setOnFinished(event -> {
            if(!visible) {
                blockingRectangle.setVisible(false);
            }
        });
    }
}
