package fetch.cert;

import LetsEncrypt.Start;

import com.crushftp.utils.json.JSONObject;
import com.crushftp.utils.json.JSONValue;
import com.crushftp.utils.pki.GeneralNames;

import fetch.cert.utils.CertKeyManager;
import fetch.cert.utils.ServerControlsManager;

import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Properties;

/**
 * ACME V02 protocol
 * Generates a new certificate for the specified domain(s) using the ACME V02 protocol.
 */
public class FetchCertV02 extends FetchCert {

    public FetchCertV02(Properties data, Start parent){
        super(data, parent);
    }

    @Override
    public void fetchCertificate(String[] domains) throws Exception{
        try{
            //check the hosts and ports needed for the challenge
            ServerControlsManager.check_host_and_ports(domains, data);

            //check the keystore location
            Properties config = new Properties();
            if(data.containsKey("keystore_path_config") && data.get("keystore_path_config") != null) 
                config = (Properties)data.get("keystore_path_config");
            CertKeyManager.checkKeyStoreLocation(data.getProperty("keystore_path", ""), config);

            //the keys and meta info are written to the challenge folder, so it must exist
            start.setChallengePath();

            //Load existing or generate a new account key
            KeyPair accountKeyPair = CertKeyManager.loadAccountKeyPair(data);

            // Load the latest directory link resources
            acmeClient.loadDirectory();

            // Generate a new account if needed
            if(requireNewAccount()) newAccount(accountKeyPair);

            // Place a new order for the domain names
            newOrder(domains, accountKeyPair);

            //staging runs do not keep the domain keys
            boolean delete_domain_keys = data.getProperty("staging", "false").equals("true");

            try {
                challenge(domains, accountKeyPair);
            } catch(Exception e){
                //no retry for persistent dns challenges, staging runs or a failed challenge result
                if (data.getProperty("challenge_type", "").equals("dns-persist-01") || data.getProperty("staging", "false").equals("true") || (""+e).contains("Challenge result Error :")) {
                    throw e;
                }

                //retry once with a reloaded account key, a new account and new domain keys
                accountKeyPair = CertKeyManager.loadAccountKeyPair(data);
                // Once the first attempt failed, the domain key pair loaded below is always a new
                // one, as on staging runs.
                delete_domain_keys = true;

                // The retry always registers a new account, whether or not requireNewAccount()
                // would have asked for one.
                newAccount(accountKeyPair);
                newOrder(domains, accountKeyPair);
                challenge(domains, accountKeyPair);
            }

            // Load the domain key pair
            KeyPair domainKeyPair = CertKeyManager.loadDomainKeyPair(data, delete_domain_keys);

            //convert domain names from list of strings to list of arrays of byte
            byte[][] gns = new byte[domains.length][];
            // One self-signed placeholder per domain, all signed by the same domain key pair, so
            // the array has the same length as domains.
            Certificate[] certChain = new Certificate[domains.length];

            //and generate placeholder certificates for the domains
            for(int x=0; x<domains.length; x++){
                // Names are trimmed here and for the placeholder, so stray spaces in the domain
                // list do not reach the CSR.
                gns[x] = GeneralNames.dns(domains[x].trim());
                certChain[x] = CertKeyManager.generateCert(domains[x].trim(), 
                    data.getProperty("commonName", ""), data.getProperty("organisationUnit", ""), 
                    data.getProperty("locality", ""), data.getProperty("state", ""), 
                    data.getProperty("countryCode", ""), data.getProperty("email", ""), 
                    placeholderValidityDays(), 
                    domainKeyPair.getPublic(), domainKeyPair.getPrivate(), 
                    data.getProperty("placeholder_sig_alg", "SHA256WITHRSA"));
            }

            //generate the standard ACME CSR format out of the domain key pair and domain names
            byte[] csr = CertKeyManager.getCertificateRequest(domainKeyPair, gns);

            //finalize the order and read the certificate location from the response
            String result = acmeClient.finalizeOrder(accountKeyPair, data.getProperty("finalize", ""), csr, data);

            JSONObject jsonResponse = (JSONObject)JSONValue.parse(result); 
            if(jsonResponse == null) {
                throw new Exception("ERROR: Invalid or non-JSON response from ACME server during finalizeOrder. Response: " + result);
            }
            
            // When finalizeOrder returns no certificate URL yet, the order is fetched again once
            // from new_order_location; there is no further polling.
            if(jsonResponse.get("certificate") == null){
                result = acmeClient.requestPostGETLocation(accountKeyPair, data.getProperty("new_order_location", ""), "", data, true);

                jsonResponse = (JSONObject)JSONValue.parse(result); 
                if(jsonResponse == null) {
                    throw new Exception("ERROR: Invalid or non-JSON response from ACME server during requestPostGETLocation. Response: " + result);
                }   
            }

            //the certificate location may still be missing
            if(jsonResponse.get("certificate") == null){
                throw new Exception("Error: new cert URL location is missing! ACME Response: " + result);
            }

            //certificate download location
            String cert_loc = (String)jsonResponse.get("certificate");

            //finish up with downloading the certificates 
            X509Certificate[] downloadedChain = downloadCertificateChain(accountKeyPair, cert_loc);

            //Verify the downloaded certificates chain
            if(downloadedChain == null || downloadedChain.length == 0) {
                throw new Exception("Error: Downloaded certificate chain is empty!");
            }

            // The first entry of the downloaded chain is taken as the domain certificate; the rest
            // of the chain only goes into the keystore.
            X509Certificate cert = downloadedChain[0];

            //assemble the filled keystore in JKS format
            KeyStore jks = CertKeyManager.buildJKS(domains, data.getProperty("key_pass", ""), domainKeyPair, certChain, downloadedChain);

            //Deploy the new certificate if applicable
            if(!data.getProperty("staging", "false").equals("true")) 
                finalizeCertificateDeployment(cert, jks);

        }catch(Exception e){
            start.msg(e);

            // The cause is logged separately because the outer message alone may hide the
            // underlying I/O or protocol error.
            if(e.getCause() != null) start.msg(e.getCause());

            // rethrow after logging to abort the certificate generation
            throw e;
        }
    }

}
