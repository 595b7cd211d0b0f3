/*
 * Stand-in for the push service SDK's popup button of a pushed message, which the first commit does not hold.
 * Only the members that the SDK internals (unnamed/, GexinMsgService) call; keeps the image name.
 */
package unnamed;

public class PopupAction {

    private String imageName;

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }
}
