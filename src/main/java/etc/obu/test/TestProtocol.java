package etc.obu.test;

/**
 * 协议单元测试
 */

public class TestProtocol
{
}
