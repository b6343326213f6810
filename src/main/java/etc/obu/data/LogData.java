package etc.obu.data;

/**
 * One log record; LogActivity colors it by log_type.
 */
public class LogData {
	public Long timeindex;//时序号
	public String log_type;//日志类型，自定义预留
	public String tag;  // 标签
	public String msg;  // 信息
	public String timestamp;//时间戳
}
