// Empty helper created by Role.roleName.
public class Helper {
}
