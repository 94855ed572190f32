/*
 * Stand-in RocketMQ broker for tests and the example, not part of the library: starts Apache
 * RocketMQ 4.9.7's name server (127.0.0.1:9876) and one broker (127.0.0.1:10911) in this JVM,
 * keeping its store in the folder given as the first argument (default target/rocketmq-store).
 */
package stubs;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;

/**
 * The name server is started before the broker, which registers with it at NAME_ADDR; a static
 * flag guarded by the class lock makes any later start call return without effect, even with
 * another folder, and nothing here stops either server.
 */
public final class RocketMqStandIn {

    public static final String NAME_ADDR = "127.0.0.1:9876";

    private static boolean started;

    public static synchronized void start(Path store) throws Exception {
        if (started) {
            return;
        }
        System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));
        String dir = store.toAbsolutePath().toString();

        NamesrvConfig namesrvConfig = new NamesrvConfig();
        namesrvConfig.setKvConfigPath(dir + "/namesrv/kvConfig.json");
        namesrvConfig.setConfigStorePath(dir + "/namesrv/namesrv.properties");
        NettyServerConfig namesrvNetty = new NettyServerConfig();
        namesrvNetty.setListenPort(9876);
        NamesrvController namesrv = new NamesrvController(namesrvConfig, namesrvNetty);
        namesrv.initialize();
        namesrv.start();

        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setBrokerIP1("127.0.0.1");
        brokerConfig.setNamesrvAddr(NAME_ADDR);
        NettyServerConfig brokerNetty = new NettyServerConfig();
        brokerNetty.setListenPort(10911);
        MessageStoreConfig storeConfig = new MessageStoreConfig();
        storeConfig.setStorePathRootDir(dir + "/broker");
        storeConfig.setStorePathCommitLog(dir + "/broker/commitlog");
        storeConfig.setMappedFileSizeCommitLog(16 * 1024 * 1024);
        storeConfig.setMaxHashSlotNum(10_000);
        storeConfig.setMaxIndexNum(40_000);
        BrokerController broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), storeConfig);
        broker.initialize();
        broker.start();
        started = true;
    }

    public static void main(String[] args) throws Exception {
        start(Paths.get(args.length > 0 ? args[0] : "target/rocketmq-store"));
        System.out.println("RocketMQ stand-in running, name server " + NAME_ADDR);
    }
}
